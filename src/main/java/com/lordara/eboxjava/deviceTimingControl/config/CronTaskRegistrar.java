/*
 * Tracks each cron task's ScheduledFuture on the shared TaskScheduler so the task can later be
 * replaced or cancelled. Tasks are looked up by equals/hashCode, so the timing controller can
 * remove a schedule using a new object equal to the registered one. Adding a task equal to one
 * already present cancels the earlier schedule first, so only one copy runs.
 */
package com.lordara.eboxjava.deviceTimingControl.config;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;

import org.springframework.beans.factory.DisposableBean;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.scheduling.support.CronTrigger;
import org.springframework.stereotype.Component;

/**
 * 定时任务注册: 在 taskScheduler 上按 cron 调度任务, 相等的任务只保留一个
 */
@Component
public class CronTaskRegistrar implements DisposableBean {

    /**
     * A concurrent map, because registrations can arrive from several request threads at once.
     */
    private final Map<Runnable, ScheduledFuture<?>> scheduledTasks = new ConcurrentHashMap<>(16);

    private final TaskScheduler taskScheduler;

    public CronTaskRegistrar(TaskScheduler taskScheduler) {
        this.taskScheduler = taskScheduler;
    }

    public void addCronTask(Runnable task, String cronExpression) {
        // 已有相等的任务时先取消, 再按新的 cron 注册
        removeCronTask(task);
        // CronTrigger throws IllegalArgumentException on a malformed expression. The equal task
        // has already been removed by then, so it ends up unscheduled.
        scheduledTasks.put(task, taskScheduler.schedule(task, new CronTrigger(cronExpression)));
    }

    public void removeCronTask(Runnable task) {
        ScheduledFuture<?> future = scheduledTasks.remove(task);
        if (future != null) {
            // cancel(true) also interrupts an execution that is currently running.
            future.cancel(true);
        }
    }

    /**
     * 取消全部任务, 之后仍可继续注册
     */
    @Override
    public void destroy() {
        // Every future is cancelled before the map is cleared, so no schedule outlives its entry.
        scheduledTasks.values().forEach(future -> future.cancel(true));
        scheduledTasks.clear();
    }
}
