/*
 * Exposes POST endpoints under timing that keep schedule_setting rows and the CronTaskRegistrar in
 * step. Each row maps to two SchedulingRunnable tasks, OPEN and CLOSE, scheduled with the row's
 * open and close cron expressions. A jobStatus of 1 means both tasks should be registered, and any
 * other value means neither. Every handler writes the database first and touches the registrar
 * only after the write reports success, returning false otherwise. Removal builds fresh runnables
 * from the stored row instead of keeping the ones added earlier, so the registrar has to recognise
 * them from the row's data.
 */
package com.lordara.eboxjava.deviceTimingControl.controller;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.UpdateWrapper;
import com.lordara.eboxjava.deviceTimingControl.config.CronTaskRegistrar;
import com.lordara.eboxjava.deviceTimingControl.entity.ScheduleSetting;
import com.lordara.eboxjava.deviceTimingControl.runnable.SchedulingRunnable;

import java.util.Date;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("timing")
public class TimingController {
    /**
     * Shared registry of scheduled tasks; every endpoint adds or removes tasks through it.
     */
    @Autowired
    private CronTaskRegistrar cronTaskRegistrar;


    @PostMapping("add")
    public boolean add(@RequestBody ScheduleSetting sysJob) {


        // Both timestamps get the moment of the call; later handlers refresh only updateTime.
        sysJob.setCreateTime(new Date());
        sysJob.setUpdateTime(new Date());

        //根据传过来的参数进行数据库的填充
        boolean insert = sysJob.insert();

        // A failed insert returns before any scheduling, so no task runs for a row that was never
        // stored.
        if (insert == false) {
            return false;
        }
        // Example: jobStatus 1 registers two tasks, while 0 stores the row but schedules nothing
        // until update or changesStatus sets it to 1.
        if (sysJob.getJobStatus().equals(1)) {
            //将这个实体类转换成一个对象
            SchedulingRunnable openTask = new SchedulingRunnable(sysJob, SchedulingRunnable.OPEN);
            cronTaskRegistrar.addCronTask(openTask, sysJob.getOpenCronExpression());
            SchedulingRunnable closeTask = new SchedulingRunnable(sysJob, SchedulingRunnable.CLOSE);
            cronTaskRegistrar.addCronTask(closeTask, sysJob.getCloseCronExpression());
        }
        return insert;
    }

    /**
     * Matches the row by job_id. The old tasks are always removed; new ones are added only when
     * the stored jobStatus after the update is 1.
     */
    @PostMapping("update")
    public boolean update(@RequestBody ScheduleSetting sysJob) {

        sysJob.setUpdateTime(new Date());
        ScheduleSetting existedSysJob = new ScheduleSetting();
        // Read before the update so the tasks removed below are built from the old settings,
        // including the old cron expressions.
        existedSysJob = existedSysJob.selectOne(new QueryWrapper<ScheduleSetting>().eq("job_id", sysJob.getJobId()));

        boolean update = sysJob.update(new UpdateWrapper<ScheduleSetting>().eq("job_id", sysJob.getJobId()));
        // When no row is updated the registrar is left untouched.
        if (update == false) {
            return false;
        }
        // Re-read after the update: fields the request left out keep their stored values.
        sysJob = sysJob.selectById();

        SchedulingRunnable openTask = new SchedulingRunnable(existedSysJob, SchedulingRunnable.OPEN);
        SchedulingRunnable closeTask = new SchedulingRunnable(existedSysJob, SchedulingRunnable.CLOSE);
        cronTaskRegistrar.removeCronTask(openTask);
        cronTaskRegistrar.removeCronTask(closeTask);
        // Status is taken from the re-read row, so a request without jobStatus leaves the stored
        // status deciding.
        if (sysJob.getJobStatus().equals(1)) {
            //修改多线程
            SchedulingRunnable newOpenTask = new SchedulingRunnable(sysJob, SchedulingRunnable.OPEN);
            cronTaskRegistrar.addCronTask(newOpenTask, sysJob.getOpenCronExpression());
            SchedulingRunnable newCloseTask = new SchedulingRunnable(sysJob, SchedulingRunnable.CLOSE);
            cronTaskRegistrar.addCronTask(newCloseTask, sysJob.getCloseCronExpression());
        }
        return update;
    }

    //根据被调用传过来的Id删除数据
    @PostMapping("del/{jobId}")
    public boolean del(@PathVariable("jobId") Integer jobId, String loopUrl) {
        ScheduleSetting existedSysJob = new ScheduleSetting();

        // The jobId path value is compared with task_delegation_Id, not job_id; a missing row
        // returns false with nothing deleted.
        existedSysJob = existedSysJob.selectOne(new QueryWrapper<ScheduleSetting>().eq("task_delegation_Id", jobId));
        if (existedSysJob == null) {
            return false;
        }

        // Deletes with the same condition used for the lookup, so the tasks removed below belong
        // to the row just read.
        boolean del = existedSysJob.delete(new QueryWrapper<ScheduleSetting>().eq("task_delegation_Id", jobId));

        if (del == false) {
            return false;
        }

        // 根据jobId停止任务，需要在删除方法里面先查询在删除，要不然调用不到确切的id也删除不了
        SchedulingRunnable openTask = new SchedulingRunnable(existedSysJob, SchedulingRunnable.OPEN);
        SchedulingRunnable closeTask = new SchedulingRunnable(existedSysJob, SchedulingRunnable.CLOSE);
        cronTaskRegistrar.removeCronTask(openTask);
        cronTaskRegistrar.removeCronTask(closeTask);

        return del;
    }

    //修改定时任务的状态
    @PostMapping("changesStatus/{jobId}/{stop}")
    public boolean changesStatus(@PathVariable("jobId") Integer jobId, @PathVariable("stop") Integer stop) {
        // Only jobStatus is set, so under the library's default strategy of skipping null fields
        // the update changes that column alone and keeps the cron expressions.
        ScheduleSetting scheduleSetting = new ScheduleSetting();
        scheduleSetting.setJobStatus(stop);

        boolean update = scheduleSetting.update(new UpdateWrapper<ScheduleSetting>().eq("task_delegation_Id", jobId));

        if (update == false) {
            return false;
        }

        ScheduleSetting existedSysJob = new ScheduleSetting();
        // Re-read after the update to get the cron expressions needed to build the tasks.
        existedSysJob = existedSysJob.selectOne(new QueryWrapper<ScheduleSetting>().eq("task_delegation_Id", jobId));
        // Example: stop=1 registers both tasks from the stored expressions; stop=0 or any other
        // value removes them.
        if (existedSysJob.getJobStatus().equals(1)) {
            SchedulingRunnable newOpenTask = new SchedulingRunnable(existedSysJob, SchedulingRunnable.OPEN);
            cronTaskRegistrar.addCronTask(newOpenTask, existedSysJob.getOpenCronExpression());
            SchedulingRunnable newCloseTask = new SchedulingRunnable(existedSysJob, SchedulingRunnable.CLOSE);
            cronTaskRegistrar.addCronTask(newCloseTask, existedSysJob.getCloseCronExpression());
        } else {
            SchedulingRunnable openTask = new SchedulingRunnable(existedSysJob, SchedulingRunnable.OPEN);
            SchedulingRunnable closeTask = new SchedulingRunnable(existedSysJob, SchedulingRunnable.CLOSE);
            cronTaskRegistrar.removeCronTask(openTask);
            cronTaskRegistrar.removeCronTask(closeTask);
        }
        // Reached only after a successful update; the registrar calls report nothing back.
        return true;
    }


}
