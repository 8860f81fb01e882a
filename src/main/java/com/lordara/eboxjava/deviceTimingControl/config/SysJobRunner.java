/*
 * Keeps device timing-control cron jobs in step with the control groups held on a remote control
 * platform. While the bean is being created, initJob looks up the project id for the configured
 * project name over HTTP, retrying before it gives up and fails startup. It then starts a
 * single-thread loop that, every 30 s, fetches the project's control groups and reconciles the
 * ScheduleSetting and SchedulingLoop tables and the CronTaskRegistrar with them. After the
 * application context starts, run registers open and close cron tasks for the stored rows with
 * job_status 1. The sync only registers tasks for groups it inserts or changes, so unchanged jobs
 * are scheduled by run alone.
 */
package com.lordara.eboxjava.deviceTimingControl.config;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.toolkit.CollectionUtils;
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
import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.CommandLineRunner;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;
import org.springframework.util.MultiValueMap;
import org.springframework.util.ObjectUtils;
import org.springframework.web.client.RestTemplate;

@Component
public class SysJobRunner implements CommandLineRunner {
    
    private static final Logger log = LoggerFactory.getLogger(SysJobRunner.class);
    @Autowired
    private CronTaskRegistrar cronTaskRegistrar;
    @Autowired
    private SystemConfig systemConfig;
    @Autowired
    private ScheduleSettingMapper scheduleSettingMapper;
    @Autowired
    private SchedulingLoopMapper schedulingLoopMapper;
    /**
     * Base URL of the control platform; the default applies only when the property is not set.
     */
    @Value("${platform.control_url:https://local.control-platform.example:37086}")
    private String controlUrl;
    /**
     * One worker thread, so sync passes never overlap each other, though they can run alongside
     * run() on another thread.
     */
    private ScheduledExecutorService scheduledExecutorService = new ScheduledThreadPoolExecutor(
            1, r -> new Thread(r, "定时控制任务执行"));
    
    @Override
    public void run(String... args) {
        
        // The empty entity is used only as the active-record entry point for the query.
        ScheduleSetting existedSysJob = new ScheduleSetting();
        List<ScheduleSetting> jobList = existedSysJob.selectList(new QueryWrapper<ScheduleSetting>().eq("job_status", 1));
        if (CollectionUtils.isNotEmpty(jobList)) {
            for (ScheduleSetting job : jobList) {
                //定时任务打开
                SchedulingRunnable openTask = new SchedulingRunnable(job, SchedulingRunnable.OPEN);
                // Only a null expression skips registration here, while the sync path also skips
                // empty strings.
                if (null != job.getOpenCronExpression()) {
                    cronTaskRegistrar.addCronTask(openTask, job.getOpenCronExpression());
                }
                //定时任务关闭
                SchedulingRunnable closeTask = new SchedulingRunnable(job, SchedulingRunnable.CLOSE);
                if (null != job.getCloseCronExpression()) {
                    cronTaskRegistrar.addCronTask(closeTask, job.getCloseCronExpression());
                }
                
            }
            log.info("定时任务已加载完毕...");
        }
    }
    
    @PostConstruct
    public void initJob() {
        // The project name is appended to the query string exactly as it is, with no encoding.
        String dbName = systemConfig.getProjectName();
        
        final RestTemplate restTemplate = new RestTemplate();
        HttpHeaders headers = new HttpHeaders();
        MediaType mediaType = MediaType.parseMediaType("application/json;charset=UTF-8");
        headers.setContentType(mediaType);
        
        // A body-less request with JSON content type, reused for the project lookup and for every
        // group-list call in the sync loop.
        HttpEntity<MultiValueMap<String, Object>> request = new HttpEntity<>(null, headers);
        
        //查询项目id
        ResponseEntity<Response> jsonResultResponse = null;
        try {
            jsonResultResponse = restTemplate
                    .exchange(controlUrl + "/v3/base/project/projectId?dbName=" + dbName,
                              HttpMethod.GET, request, Response.class);
        } catch (Exception e) {
            log.error("访问Ebs平台故障，可能存在网络问题！");
        }
        
        // No response (unreachable, HTTP error status), a null body and a non-200 code are all
        // treated as failure and trigger the retries.
        if (null == jsonResultResponse || ObjectUtils.isEmpty(jsonResultResponse.getBody()) || 200 != jsonResultResponse.getBody().getCode()) {
            // Up to three retries, 5 s apart; the first good response ends them. A retry that
            // throws leaves the previous value in place.
            for (int i = 0; i < 3; i++) {
                try {
                    // The sleep comes before each attempt, so with three failures startup waits
                    // about 15 s plus the request times.
                    TimeUnit.SECONDS.sleep(5);
                    jsonResultResponse = restTemplate
                            .exchange(controlUrl + "/v3/base/project/projectId?dbName=" + dbName,
                                      HttpMethod.GET, request, Response.class);
                    // A reply with a non-200 code lets the loop try again; after the last try the
                    // variable holds whatever reply came last.
                    if (!ObjectUtils.isEmpty(jsonResultResponse.getBody()) && 200 == jsonResultResponse.getBody().getCode()) {
                        break;
                    }
                } catch (Exception e) {
                    log.error("访问Ebs平台故障，可能存在网络问题！");
                }
            }
        }
        // After the retries, no response or a null body still fails here in @PostConstruct and
        // aborts bean creation. A non-numeric data value does the same with NumberFormatException.
        int projectId = Integer.parseInt(Objects.requireNonNull(jsonResultResponse.getBody()).getData().toString());
        
        // One sync pass: fetch the groups, drop jobs whose group is gone, insert or update jobs
        // per group, then reconcile each group's loops.
        Runnable r = () -> {
            try {
                ResponseEntity<CtrlGroupResponse> groupListResponse = restTemplate
                        .exchange(controlUrl + "/ch/ctrl/group/list?projectId=" + projectId,
                                  HttpMethod.GET, request, CtrlGroupResponse.class);
                
                CtrlGroupResponse body = groupListResponse.getBody();
                // A missing body or a non-200 code leaves tables and cron tasks untouched until
                // the next pass.
                if (null == body) {
                    return;
                }
                if (200 != body.getCode()) {
                    return;
                }
                // A null data field means the project has no groups. Both tables are cleared with
                // wrappers that carry no condition, which match every row, and the registrar is
                // torn down. An empty but non-null list goes to the else branch instead, where
                // every stored job is removed one by one.
                if (null == body.getData()) {
                    // 清空数据库
                    ScheduleSetting sysJob = new ScheduleSetting();
                    sysJob.delete(new LambdaQueryWrapper<>());
                    SchedulingLoop sysJobLoop = new SchedulingLoop();
                    sysJobLoop.delete(new LambdaQueryWrapper<>());
                    cronTaskRegistrar.destroy();
                }else {
                    // 现有数据库定时任务表中有效的定时任务数据
                    ScheduleSetting existedSysJob = new ScheduleSetting();
                    List<ScheduleSetting> existedSysJobList = existedSysJob.selectList(new LambdaQueryWrapper<ScheduleSetting>()
                            .eq(ScheduleSetting::getJobStatus, 1));
                    // Keyed by the platform group id. Two active rows with the same
                    // taskDelegationId make toMap throw; the outer catch then skips the whole
                    // pass.
                    Map<Integer, ScheduleSetting> existedTaskId = existedSysJobList
                            .stream()
                            .collect(Collectors.toMap(ScheduleSetting::getTaskDelegationId, Function.identity()));
                    
                    // 定时任务回路表
                    SchedulingLoop schedulingLoop = new SchedulingLoop();
                    // All loop rows, grouped by owning job id. A row with a null job id makes
                    // groupingBy throw, which also ends the pass.
                    Map<Integer, List<SchedulingLoop>> existedTaskLoops = schedulingLoop.selectAll().stream()
                        .collect(Collectors.groupingBy(SchedulingLoop::getSchedulingSettingId));
                    
                    // 请求得到的定时任务组
                    List<CtrlGroup> ctrlGroups = body.getData();
                    
                    // Only the key set is used, to test whether a stored job's group still exists.
                    Map<Integer, List<CtrlGroup>> ctrlGroupId = ctrlGroups
                            .stream()
                            .collect(Collectors.groupingBy(CtrlGroup::getId));

                    // 已存在的无效数据
                    for (ScheduleSetting scheduleSetting : existedSysJobList) {
                        if (!ctrlGroupId.containsKey(scheduleSetting.getTaskDelegationId())) {
                            boolean delete = scheduleSetting.deleteById(scheduleSetting.getJobId());
                            if (delete) {
                                // 同步删除回路
                                schedulingLoop.delete(new LambdaQueryWrapper<SchedulingLoop>()
                                                              .eq(SchedulingLoop::getSchedulingSettingId, scheduleSetting.getJobId()));
                                //定时任务打开
                                SchedulingRunnable openTask = new SchedulingRunnable(scheduleSetting, SchedulingRunnable.OPEN);
                                //定时任务关闭
                                SchedulingRunnable closeTask = new SchedulingRunnable(scheduleSetting, SchedulingRunnable.CLOSE);
                                // The runnables passed here are new objects built from the same
                                // row and action, not the ones registered earlier.
                                cronTaskRegistrar.removeCronTask(openTask);
                                cronTaskRegistrar.removeCronTask(closeTask);
                            }
                        }
                    }
                    
                    for (CtrlGroup ctrlGroup : ctrlGroups) {
                        // Failures are caught per group, so one bad group does not stop the others
                        // in this pass.
                        try {
                            if (existedTaskId.containsKey(ctrlGroup.getId())) {
                                // 如果存在只更新
                                
                                if (!DeviceTimingControlUtils.scheduleSettingEquals(ctrlGroup, existedTaskId.get(ctrlGroup.getId()))) {
                                    ScheduleSetting scheduleSetting = new ScheduleSetting();
                                    scheduleSetting.setJobStatus(1);
                                    scheduleSetting.setUpdateTime(new Date());
                                    scheduleSetting.setTaskDelegationId(ctrlGroup.getId());
                                    scheduleSetting.setOpenCronExpression(ctrlGroup.getOpenCron());
                                    scheduleSetting.setCloseCronExpression(ctrlGroup.getCloseCron());
                                    // Reusing the stored jobId turns the write into an update of
                                    // the existing row rather than a new one.
                                    scheduleSetting.setJobId(existedTaskId.get(ctrlGroup.getId()).getJobId());
                                    ScheduleSetting existedScheduleSetting = existedTaskId.get(ctrlGroup.getId());
                                    // 更新定时设置，成功后替换原来的定时任务
                                    int update = scheduleSettingMapper.updateById(scheduleSetting);
                                    if (update > 0) {
                                        //定时任务打开
                                        SchedulingRunnable openTask = new SchedulingRunnable(existedScheduleSetting, SchedulingRunnable.OPEN);
                                        //定时任务关闭
                                        SchedulingRunnable closeTask = new SchedulingRunnable(existedScheduleSetting, SchedulingRunnable.CLOSE);
                                        cronTaskRegistrar.removeCronTask(openTask);
                                        cronTaskRegistrar.removeCronTask(closeTask);
                                        if (scheduleSetting.getJobStatus().equals(1)) {
                                            SchedulingRunnable newOpenTask = new SchedulingRunnable(scheduleSetting, SchedulingRunnable.OPEN);
                                            // A null or empty expression registers nothing, so a
                                            // group may have only an open task or only a close
                                            // task.
                                            if (null != scheduleSetting.getOpenCronExpression() && !"".equals(scheduleSetting.getOpenCronExpression())) {
                                                cronTaskRegistrar.addCronTask(newOpenTask, scheduleSetting.getOpenCronExpression());
                                            }
                                            SchedulingRunnable newCloseTask = new SchedulingRunnable(scheduleSetting, SchedulingRunnable.CLOSE);
                                            if (null != scheduleSetting.getCloseCronExpression() && !"".equals(scheduleSetting.getCloseCronExpression())) {
                                                cronTaskRegistrar.addCronTask(newCloseTask, scheduleSetting.getCloseCronExpression());
                                            }
                                        }
                                    }
                                }
                            } else {
                                // 不存在新增
                                ScheduleSetting scheduleSetting = new ScheduleSetting();
                                scheduleSetting.setJobStatus(1);
                                scheduleSetting.setCreateTime(new Date());
                                scheduleSetting.setUpdateTime(new Date());
                                scheduleSetting.setTaskDelegationId(ctrlGroup.getId());
                                scheduleSetting.setOpenCronExpression(ctrlGroup.getOpenCron());
                                scheduleSetting.setCloseCronExpression(ctrlGroup.getCloseCron());
                                if (scheduleSetting.insert()) {
                                    //定时任务打开
                                    SchedulingRunnable newOpenTask = new SchedulingRunnable(scheduleSetting, SchedulingRunnable.OPEN);
                                    if (null != scheduleSetting.getOpenCronExpression() && !"".equals(scheduleSetting.getOpenCronExpression())) {
                                        cronTaskRegistrar.addCronTask(newOpenTask, scheduleSetting.getOpenCronExpression());
                                    }
                                    SchedulingRunnable newCloseTask = new SchedulingRunnable(scheduleSetting, SchedulingRunnable.CLOSE);
                                    if (null != scheduleSetting.getCloseCronExpression() && !"".equals(scheduleSetting.getCloseCronExpression())) {
                                        cronTaskRegistrar.addCronTask(newCloseTask, scheduleSetting.getCloseCronExpression());
                                    }
                                }
                            }



                            // 先判断数据库中是否有该定时任务的回路数据
                            List<SchedulingLoop> schedulingLoops = new ArrayList<>();
                            // Only groups already stored before this pass can have loop rows. For
                            // a group inserted just now, or a stored job without loops, the list
                            // stays empty or is null.
                            if(null != existedTaskId.get(ctrlGroup.getId())){
                                schedulingLoops = existedTaskLoops.get(existedTaskId.get(ctrlGroup.getId()).getJobId());
                            }
                            
                            // 处理定时任务回路
                            if (null != schedulingLoops && schedulingLoops.size() > 0) {
                                // 先清理无效的回路
                                if (null == ctrlGroup.getDeviceList() || ctrlGroup.getDeviceList().size() <= 0) {
                                    List<Integer> deleteSchedulingLoop = schedulingLoops.stream().map(SchedulingLoop::getId).collect(Collectors.toList());
                                    schedulingLoop.delete(new LambdaQueryWrapper<SchedulingLoop>().in(SchedulingLoop::getId, deleteSchedulingLoop));
                                } else {
                                    List<Integer> deleteSchedulingLoop = new ArrayList<>();
                                    // A device with a null subLoopUrl makes groupingBy throw,
                                    // which skips the rest of this group.
                                    Map<String, List<DeviceLoop>> loopsLoopUrl = ctrlGroup.getDeviceList()
                                            .stream()
                                            .collect(Collectors.groupingBy(DeviceLoop::getSubLoopUrl));
                                    
                                    for (SchedulingLoop loop : schedulingLoops) {
                                        if (!loopsLoopUrl.containsKey(loop.getLoopUrl())) {
                                            //回路不存在则删除
                                            deleteSchedulingLoop.add(loop.getId());
                                        }
                                    }
                                    if (deleteSchedulingLoop.size() > 0) {
                                        schedulingLoop.delete(new LambdaQueryWrapper<SchedulingLoop>().in(SchedulingLoop::getId, deleteSchedulingLoop));
                                    }
                                }
                                
                            } else {
                                // Normalises a null lookup result to an empty list so the device
                                // loop below takes the insert-all branch.
                                schedulingLoops = new ArrayList<>();
                            }
                        
                            // 处理回路
                            if (null != ctrlGroup.getDeviceList() && (null != ctrlGroup.getDeviceList() && ctrlGroup.getDeviceList().size() > 0)) {
                                for (DeviceLoop loop : ctrlGroup.getDeviceList()) {
                                    // 数据库中存在该定时任务的数据
                                    if (null != schedulingLoops && schedulingLoops.size() > 0) {
                                        // Built from the list as read at the start of the pass, so
                                        // loops deleted above still appear, but their URLs are not
                                        // among the devices anyway.
                                        Map<String, List<SchedulingLoop>> existedLoopsLoopUrl = schedulingLoops
                                                .stream()
                                                .collect(Collectors.groupingBy(SchedulingLoop::getLoopUrl));
                                        if (!existedLoopsLoopUrl.containsKey(loop.getSubLoopUrl())) {
                                            SchedulingLoop insert = new SchedulingLoop();
                                            insert.setLoopUrl(loop.getSubLoopUrl());
                                            insert.setControlType(loop.getControlType());
                                            insert.setSchedulingSettingId(existedTaskId.get(ctrlGroup.getId()).getJobId());
                                            // 插入之前先删除数据库中相同地址的回路数据
                                            SchedulingLoop deleteBeforeInsert = insert.selectOne(new LambdaQueryWrapper<SchedulingLoop>().eq(SchedulingLoop::getLoopUrl, insert.getLoopUrl()));
                                            if (null != deleteBeforeInsert) {
                                                insert.deleteById(deleteBeforeInsert.getId());
                                            }
                                            insert.insert();
                                            log.info("[定时控制]: 定时任务jobId:{} 新增回路：{}", insert.getSchedulingSettingId(), insert.getLoopUrl());
                                        }
                                    }
                                    else {
                                        // 表中不存在
                                        if (CollectionUtils.isEmpty(schedulingLoops)) {
                                            SchedulingLoop insert = new SchedulingLoop();
                                            insert.setLoopUrl(loop.getSubLoopUrl());
                                            insert.setControlType(loop.getControlType());
                                            // For a group inserted in this pass, existedTaskId has
                                            // no entry, so the new job id is read back by
                                            // taskDelegationId. If that insert failed, the lookup
                                            // finds nothing and the group's handler throws.
                                            if (null != existedTaskId.get(ctrlGroup.getId())){
                                                insert.setSchedulingSettingId(existedTaskId.get(ctrlGroup.getId()).getJobId());
                                            } else {
                                                ScheduleSetting matchedSetting = new ScheduleSetting().selectOne(
                                                        new LambdaQueryWrapper<ScheduleSetting>().eq(ScheduleSetting::getTaskDelegationId, ctrlGroup.getId()));
                                                insert.setSchedulingSettingId(matchedSetting.getJobId());
                                            }
                                            // 插入之前先删除数据库中相同地址的回路数据
                                            SchedulingLoop deleteBeforeInsert = insert.selectOne(new LambdaQueryWrapper<SchedulingLoop>().eq(SchedulingLoop::getLoopUrl, insert.getLoopUrl()));
                                            if (null != deleteBeforeInsert) {
                                                insert.deleteById(deleteBeforeInsert.getId());
                                            }
                                            insert.insert();
                                            log.info("[定时控制]: 定时任务jobId:{} 新增回路：{}", insert.getSchedulingSettingId(), insert.getLoopUrl());
                                        }
                                    }
                                }
                            }
                        } catch (Exception e1) {
                            // Logs the failure and moves on to the next group; whatever was
                            // written for this group before the failure stays.
                            log.error(e1.toString());
                        }
                    }
                }
            } catch (Exception e1) {
                // Catching here keeps the schedule alive, because a ScheduledExecutorService stops
                // repeating a task once a run throws.
                log.error("[定时控制线程池任务报错]：" + e1.toString());
            }
  
        };
        
        // 每30s去执行一次刷新定时任务工作
        scheduledExecutorService.scheduleWithFixedDelay(r, 30, 30, TimeUnit.SECONDS);
    }
    
    /**
     * shutdownNow interrupts a pass that is running and cancels later ones, so a pass can stop
     * partway through its database writes.
     */
    @PreDestroy
    public void destroy() {
        scheduledExecutorService.shutdownNow();
    }
    
}
