/*
 * Keeps locally stored timed open/close jobs and their loops in step with control groups fetched
 * over HTTP, and keeps the cron registrar's live tasks in step with those rows. After injection,
 * initJob resolves a numeric project id from the configured project name, then hands a sync lambda
 * to a one-thread executor that first runs it 30 seconds later and then 30 seconds after each run
 * ends. Each run reads the group list, deletes active job rows whose group is gone, inserts or
 * updates rows for the rest, and then reconciles each group's loop rows by loop URL. The
 * registrar, the two tables and the executor are the state the runs share. In the per-group paths,
 * tasks are removed or added only after the matching row write reports success.
 */
package com.lordara.eboxjava.deviceTimingControl.config;

import com.baomidou.mybatisplus.core.conditions.Wrapper;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.toolkit.CollectionUtils;
import com.baomidou.mybatisplus.core.toolkit.support.SFunction;
import com.lordara.eboxjava.deviceTimingControl.dto.CtrlGroup;
import com.lordara.eboxjava.deviceTimingControl.dto.CtrlGroupResponse;
import com.lordara.eboxjava.deviceTimingControl.dto.DeviceLoop;
import com.lordara.eboxjava.deviceTimingControl.entity.ScheduleSetting;
import com.lordara.eboxjava.deviceTimingControl.entity.SchedulingLoop;
import com.lordara.eboxjava.deviceTimingControl.mapper.ScheduleSettingMapper;
import com.lordara.eboxjava.deviceTimingControl.mapper.SchedulingLoopMapper;
import com.lordara.eboxjava.deviceTimingControl.runnable.SchedulingRunnable;
import com.lordara.eboxjava.deviceTimingControl.util.DeviceTimingControlUtils;
import com.lordara.eboxjava.entity.SystemConfig;
import com.lordara.eboxjava.util.Response;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.MultiValueMap;
import org.springframework.util.ObjectUtils;
import org.springframework.web.client.RestTemplate;

/**
 * Besides its injected collaborators, the class holds only its executor; every sync run happens on
 * that executor's single thread.
 */
public class ControlScheduledExecutor {

    private static final Logger log = LoggerFactory.getLogger(ControlScheduledExecutor.class);

    @Autowired
    private CronTaskRegistrar cronTaskRegistrar;

    @Autowired
    private SystemConfig systemConfig;

    @Autowired
    private ScheduleSettingMapper scheduleSettingMapper;

    @Autowired
    private SchedulingLoopMapper schedulingLoopMapper;

    /**
     * With one thread and fixed-delay scheduling, a run finishes before the next delay starts, so
     * two runs never read or write the tables at the same time.
     */
    private ScheduledExecutorService scheduledExecutorService =
            new ScheduledThreadPoolExecutor(1, r -> new Thread(r, "定时控制任务执行"));

    /**
     * 初始化方法
     */
    @PostConstruct
    public void initJob() {
        // The configured project name is sent as the dbName query parameter to look up the numeric
        // project id.
        String dbName = systemConfig.getProjectName();
        // This template and the request entity built below are captured by the scheduled lambda
        // and reused on every run.
        RestTemplate restTemplate = new RestTemplate();
        //web配置
        HttpHeaders headers = new HttpHeaders();
        MediaType mediaType = MediaType.parseMediaType("application/json;charset=UTF-8");
        headers.setContentType(mediaType);
        // The request has no body, only the JSON content-type header, and it is used for GET calls
        // alone.
        HttpEntity<MultiValueMap<String, Object>> request = new HttpEntity<MultiValueMap<String, Object>>(null, headers);
        //返回的状态码实体类
        ResponseEntity<Response> jsonResultResponse = null;
        try {
            // An exception on the first attempt is swallowed; the null response then falls into
            // the retry check below.
            jsonResultResponse = restTemplate.exchange("https://ebs-platform.example:37086/v3/base/project/projectId?dbName=" + dbName, HttpMethod.GET, request, Response.class);
        } catch (Exception e) {
            //根据状态码是否存在确定请求成功与否
        }
        //请求失败时重试三次，成功即停
        if (null == jsonResultResponse ||
                (ObjectUtils.isEmpty(jsonResultResponse.getBody()) ||
                        HttpStatus.OK.value() != jsonResultResponse.getBody().getCode())) {
            // Up to three retries follow, for four attempts in all, and a body with code 200 stops
            // the loop. When a retry throws, the variable keeps the value it already held, either
            // the last response received or null.
            for (int i = 0; i < 3; i++) {
                try {
                    jsonResultResponse = restTemplate.exchange("https://ebs-platform.example:37086/v3/base/project/projectId?dbName=" + dbName, HttpMethod.GET, request, Response.class);
                    if (!ObjectUtils.isEmpty(jsonResultResponse.getBody()) && HttpStatus.OK.value() == jsonResultResponse.getBody().getCode()) {
                        break;
                    }
                } catch (Exception e) {
                    // A failed retry logs this message and goes straight to the next attempt, with
                    // no wait between attempts.
                    log.error("访问Ebs平台故障，可能存在网络问题！");
                }
            }
        }
        // The project id is parsed from the body's data as a decimal int. No response after the
        // retries or a non-numeric value throws here, and the sync job is then never scheduled.
        int projectId = Integer.parseInt(Objects.requireNonNull(jsonResultResponse.getBody()).getData().toString());
        //开启定时轮回执行
        Runnable r = () -> {
            // Every exception in a run is caught at the bottom and logged. Without that catch,
            // ScheduledExecutorService would cancel all later runs after the first failure.
            try {
                //调用ebs数据接口
                ResponseEntity<CtrlGroupResponse> jsonResultResponseEntity =
                        restTemplate.exchange("https://ebs-platform.example:37086/ch/ctrl/group/list?projectId=" + projectId, HttpMethod.GET, request, CtrlGroupResponse.class);
                //定时任务列表
                CtrlGroupResponse ctrlGroupResponseBody = jsonResultResponseEntity.getBody();
                // A missing body ends the run and leaves rows and tasks untouched, unlike a body
                // whose data is null.
                if (null == ctrlGroupResponseBody) {
                    return;
                }
                //删除全部定时任务
                if (null == ctrlGroupResponseBody.getData()) {
                    // Null data means the remote list has no groups. Every job row and every loop
                    // row is deleted, because empty wrappers match all rows, and every registered
                    // task is destroyed.
                    ScheduleSetting sysJob = new ScheduleSetting();
                    sysJob.delete(new LambdaQueryWrapper<>());
                    //删除下面回路
                    SchedulingLoop sysJobLoop = new SchedulingLoop();
                    sysJobLoop.delete(new LambdaQueryWrapper<>());
                    //循环取消正在执行的定时任务
                    cronTaskRegistrar.destroy();
                    return;
                }
                //数据库保存的任务定时信息
                //定时任务移除执行比对
                ScheduleSetting existedSysJob = new ScheduleSetting();
                // Only rows with jobStatus 1 take part in the comparison. Rows with any other
                // status are neither deleted nor matched, so a group whose stored row has another
                // status is inserted again as new.
                List<ScheduleSetting> existedSysJobList = existedSysJob.selectList(new LambdaQueryWrapper<ScheduleSetting>().eq(ScheduleSetting::getJobStatus, 1));
                // The map is keyed by the remote group id. Collectors.toMap throws when two rows
                // share an id, and that ends the run in the catch.
                Map<Integer, ScheduleSetting> existedTaskId = existedSysJobList.stream().collect(Collectors.toMap(ScheduleSetting::getTaskDelegationId, Function.identity()));
                //数据库保存的任务定时信息
                //存在的定时回路信息
                SchedulingLoop schedulingLoop = new SchedulingLoop();
                // Loop rows are read once per run and grouped by the jobId they belong to. Loop
                // deletes and inserts made later in the run do not change this map.
                Map<Integer, List<SchedulingLoop>> existedTaskLoops =
                        schedulingLoop.selectAll().stream().collect(Collectors.groupingBy(SchedulingLoop::getSchedulingSettingId));
                List<CtrlGroup> ctrlGroups = ctrlGroupResponseBody.getData();
                // Grouping by id serves only as a set of remote ids for the containsKey test
                // below.
                Map<Integer, List<CtrlGroup>> ctrlGroupId = ctrlGroups.stream().collect(Collectors.groupingBy(CtrlGroup::getId));
                //删除平台中已不存在的定时任务
                for (ScheduleSetting scheduleSetting : existedSysJobList) {
                    // Example: stored rows for groups 5 and 7 and a remote list holding only 7
                    // delete the row for 5, its loops, and its open and close tasks.
                    if (!ctrlGroupId.containsKey(scheduleSetting.getTaskDelegationId())) {
                        //删除
                        boolean delete = scheduleSetting.deleteById(scheduleSetting.getJobId());
                        if (delete) {
                            //删除定时回路设置
                            schedulingLoop.delete(new LambdaQueryWrapper<SchedulingLoop>().eq(SchedulingLoop::getSchedulingSettingId, scheduleSetting.getJobId()));
                            //删除任务
                            SchedulingRunnable openTask = new SchedulingRunnable(scheduleSetting, SchedulingRunnable.OPEN);
                            // New runnables built from the same setting and action are passed to
                            // the registrar as keys for finding the registered tasks.
                            SchedulingRunnable closeTask = new SchedulingRunnable(scheduleSetting, SchedulingRunnable.CLOSE);
                            cronTaskRegistrar.removeCronTask(openTask);
                            cronTaskRegistrar.removeCronTask(closeTask);
                        }
                    }
                }
                //下一步任务新增或者更新
                for (CtrlGroup ctrlGroup : ctrlGroups) {
                    //存在该任务
                    if (existedTaskId.containsKey(ctrlGroup.getId())) {
                        // Only groups whose stored row differs, as judged by
                        // scheduleSettingEquals, are rewritten. Unchanged groups keep their
                        // running tasks.
                        if (!DeviceTimingControlUtils.scheduleSettingEquals(ctrlGroup, existedTaskId.get(ctrlGroup.getId()))) {
                            //任务更新
                            ScheduleSetting scheduleSetting = new ScheduleSetting();
                            scheduleSetting.setJobStatus(1);
                            scheduleSetting.setUpdateTime(new Date());
                            scheduleSetting.setTaskDelegationId(ctrlGroup.getId());
                            scheduleSetting.setOpenCronExpression(ctrlGroup.getOpenCron());
                            scheduleSetting.setCloseCronExpression(ctrlGroup.getCloseCron());
                            // Reusing the stored jobId makes updateById overwrite the existing row
                            // instead of adding a new one.
                            scheduleSetting.setJobId(existedTaskId.get(ctrlGroup.getId()).getJobId());
                            // The old row is kept because the old tasks were built from it, and it
                            // serves as the key to find and remove them.
                            ScheduleSetting existedScheduleSetting = existedTaskId.get(ctrlGroup.getId());
                            boolean update = scheduleSetting.updateById();
                            if (update) {
                                //删除旧的任务
                                SchedulingRunnable openTask = new SchedulingRunnable(existedScheduleSetting, SchedulingRunnable.OPEN);
                                SchedulingRunnable closeTask = new SchedulingRunnable(existedScheduleSetting, SchedulingRunnable.CLOSE);
                                // Both old tasks are removed before the new ones are added.
                                cronTaskRegistrar.removeCronTask(openTask);
                                cronTaskRegistrar.removeCronTask(closeTask);
                                //当定时任务生效时，更新定时任务
                                if (scheduleSetting.getJobStatus().equals(1)) {
                                    //开启任务
                                    SchedulingRunnable newOpenTask = new SchedulingRunnable(scheduleSetting, SchedulingRunnable.OPEN);
                                    // A null or empty open cron registers no open task, so the
                                    // group may end up with only a close task, or with no task at
                                    // all.
                                    if (null != scheduleSetting.getOpenCronExpression() && !"".equals(scheduleSetting.getOpenCronExpression())) {
                                        cronTaskRegistrar.addCronTask(newOpenTask, scheduleSetting.getOpenCronExpression());
                                    }
                                    //关闭任务
                                    SchedulingRunnable newCloseTask = new SchedulingRunnable(scheduleSetting, SchedulingRunnable.CLOSE);
                                    // The close task follows the same rule: it is registered only
                                    // when its cron is present and not empty.
                                    if (null != scheduleSetting.getCloseCronExpression() && !"".equals(scheduleSetting.getCloseCronExpression())) {
                                        cronTaskRegistrar.addCronTask(newCloseTask, scheduleSetting.getCloseCronExpression());
                                    }
                                }
                            }
                        }
                    } else {
                        //新增定时任务
                        ScheduleSetting scheduleSetting = new ScheduleSetting();
                        scheduleSetting.setJobStatus(1);
                        scheduleSetting.setCreateTime(new Date());
                        scheduleSetting.setUpdateTime(new Date());
                        scheduleSetting.setTaskDelegationId(ctrlGroup.getId());
                        scheduleSetting.setOpenCronExpression(ctrlGroup.getOpenCron());
                        scheduleSetting.setCloseCronExpression(ctrlGroup.getCloseCron());
                        // A new group's tasks are registered only after its row insert succeeds,
                        // under the same empty-cron rule used for updates.
                        boolean insert = scheduleSetting.insert();
                        if (insert) {
                            // The new row's loops below are stored under its jobId.
                            existedTaskId.put(ctrlGroup.getId(), scheduleSetting);
                            //开启任务
                            SchedulingRunnable newOpenTask = new SchedulingRunnable(scheduleSetting, SchedulingRunnable.OPEN);
                            if (null != scheduleSetting.getOpenCronExpression() && !"".equals(scheduleSetting.getOpenCronExpression())) {
                                cronTaskRegistrar.addCronTask(newOpenTask, scheduleSetting.getOpenCronExpression());
                            }
                            //关闭任务
                            SchedulingRunnable newCloseTask = new SchedulingRunnable(scheduleSetting, SchedulingRunnable.CLOSE);
                            if (null != scheduleSetting.getCloseCronExpression() && !"".equals(scheduleSetting.getCloseCronExpression())) {
                                cronTaskRegistrar.addCronTask(newCloseTask, scheduleSetting.getCloseCronExpression());
                            }
                        }
                    }
                    //下一步设置定时任务下的回路
                    List<SchedulingLoop> schedulingLoops = existedTaskLoops.get(existedTaskId.get(ctrlGroup.getId()).getJobId());
                    if (null != schedulingLoops && schedulingLoops.size() > 0) {
                        Map<String, List<SchedulingLoop>> existedLoopsLoopUrl = schedulingLoops.stream().collect(Collectors.groupingBy(SchedulingLoop::getLoopUrl));
                        //先处理删除回路,数据库回路在系统回路不存在
                        List<Integer> deleteSchedulingLoop = new ArrayList<>();
                        // A missing device list counts as empty: every stored loop is deleted.
                        Map<String, List<DeviceLoop>> loopsLoopUrl = null == ctrlGroup.getDeviceList() ? Collections.emptyMap()
                                : ctrlGroup.getDeviceList().stream().collect(Collectors.groupingBy(DeviceLoop::getSubLoopUrl));
                        // Example: stored loops with URLs A and B and remote sub-loop URLs B and C
                        // mark A for deletion. C is added in the insert pass below.
                        for (SchedulingLoop loop : schedulingLoops) {
                            if (!loopsLoopUrl.containsKey(loop.getLoopUrl())) {
                                deleteSchedulingLoop.add(loop.getId());
                            }
                        }
                        if (deleteSchedulingLoop.size() > 0) {
                            // All of this group's stale loops are removed in one IN delete.
                            schedulingLoop.delete(new LambdaQueryWrapper<SchedulingLoop>().in(SchedulingLoop::getId, deleteSchedulingLoop));
                        }
                    } else {
                        // An empty list sends every remote loop of this group to the second insert
                        // branch below.
                        schedulingLoops = new ArrayList<>();
                    }
                    // Insert pass: each remote loop whose URL is not yet stored for this group is
                    // written with its URL, control type and the group's jobId.
                    if (null != ctrlGroup.getDeviceList() && null != ctrlGroup.getDeviceList() && ctrlGroup.getDeviceList().size() > 0) {
                        //后处理添加回路,平台后台中回路在数据库中不存在
                        for (DeviceLoop loop : ctrlGroup.getDeviceList()) {
                            //已存在回路
                            if (null != schedulingLoops && schedulingLoops.size() > 0) {
                                // The lookup map is rebuilt for each remote loop from the list
                                // read at the start of the run. Matching uses the URL alone, so a
                                // changed control type on an existing URL is not written.
                                Map<String, List<SchedulingLoop>> existedLoopsLoopUrl = schedulingLoops.stream().collect(Collectors.groupingBy(SchedulingLoop::getLoopUrl));
                                //插入回路不存在
                                if (!existedLoopsLoopUrl.containsKey(loop.getSubLoopUrl())) {
                                    //下一步插入该回路
                                    SchedulingLoop insert = new SchedulingLoop();
                                    insert.setLoopUrl(loop.getSubLoopUrl());
                                    insert.setControlType(loop.getControlType());
                                    insert.setSchedulingSettingId(existedTaskId.get(ctrlGroup.getId()).getJobId());
                                    // Any existing row with this URL, under any job, is deleted
                                    // before the insert, so a URL is held by one job at a time. If
                                    // more than one row matches, selectOne throws and the run ends
                                    // in the catch.
                                    SchedulingLoop deleteBeforeInsert =
                                            insert.selectOne(new LambdaQueryWrapper<SchedulingLoop>().eq(SchedulingLoop::getLoopUrl, insert.getLoopUrl()));
                                    if (null != deleteBeforeInsert) {
                                        insert.deleteById(deleteBeforeInsert.getId());
                                    }
                                    insert.insert();
                                    log.info("[定时控制]: 定时任务jobId:{} 新增回路：{}", insert.getSchedulingSettingId(), insert.getLoopUrl());
                                }
                            } else if (CollectionUtils.isEmpty(schedulingLoops)) {
                                // This branch inserts the same way for a group that has no stored
                                // loops, with the same delete-before-insert by URL.
                                SchedulingLoop insert = new SchedulingLoop();
                                insert.setLoopUrl(loop.getSubLoopUrl());
                                insert.setControlType(loop.getControlType());
                                insert.setSchedulingSettingId(existedTaskId.get(ctrlGroup.getId()).getJobId());
                                SchedulingLoop deleteBeforeInsert =
                                        insert.selectOne(new LambdaQueryWrapper<SchedulingLoop>().eq(SchedulingLoop::getLoopUrl, insert.getLoopUrl()));
                                if (null != deleteBeforeInsert) {
                                    insert.deleteById(deleteBeforeInsert.getId());
                                }
                                insert.insert();
                                log.info("[定时控制]: 定时任务jobId:{} 新增回路：{}", insert.getSchedulingSettingId(), insert.getLoopUrl());
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // Only the exception's toString is logged, without the stack trace. The next run
                // still starts after the fixed delay.
                log.error("[定时控制线程池任务报错]：" + e.toString());
            }
        };
        //线程池开启
        scheduledExecutorService.scheduleWithFixedDelay(r, 30, 30, TimeUnit.SECONDS);
    }

}
