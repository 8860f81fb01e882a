/*
 * Supplies the Spring TaskScheduler bean for scheduled work, backed by a six-thread pool that
 * removes cancelled tasks from its queue at once.
 */
package com.lordara.eboxjava.deviceTimingControl.config;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;

@Configuration
public class SchedulingConfig {

    @Bean
    public TaskScheduler taskScheduler() {
        //新建线程池对象
        ThreadPoolTaskScheduler taskScheduler = new ThreadPoolTaskScheduler();
        //线程池大小6
        taskScheduler.setPoolSize(6);
        // 调用cancel()方法将RunnableScheduledFuture从工作队列中删除
        taskScheduler.setRemoveOnCancelPolicy(true);
        // 线程名称前缀
        taskScheduler.setThreadNamePrefix("TaskSchedulerThreadPool-");
        // Spring's bean lifecycle initializes the pool after this method returns, so no explicit
        // initialize call is needed here.
        return taskScheduler;
    }

}
