/*
 * Runs one timed open or close action for a schedule setting. It queries every SchedulingLoop
 * linked to the setting's job id and builds one CtrlRequest per loop, choosing the control mode
 * and payload from the loop's control type and this runnable's state. It then sends each request
 * to the matching CtrlService method. Two instances are equal when they share the task delegation
 * id and control state.
 */
package com.lordara.eboxjava.deviceTimingControl.runnable;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.lordara.eboxjava.ctrl.CtrlService;
import com.lordara.eboxjava.deviceTimingControl.entity.ScheduleSetting;
import com.lordara.eboxjava.deviceTimingControl.entity.SchedulingLoop;
import com.lordara.eboxjava.util.ApplicationContextUtil;
import com.lordara.eboxjava.ws.Message;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

import lombok.extern.slf4j.Slf4j;
import org.springframework.context.ApplicationContext;

@Slf4j
public class SchedulingRunnable implements Runnable {

    /**
     * Compared with controlState; a state that is neither OPEN nor CLOSE leaves the payload empty,
     * but the request is still sent.
     */
    public static final int OPEN = 1; // 开

    public static final  int CLOSE = 0; //关

    /**
     * 组合实体
     */
    private ScheduleSetting scheduleSetting;

    /**
     * 开启/关闭
     */
    private Integer controlState;

    /**
     * Neither argument is checked here, yet equals and hashCode dereference scheduleSetting and
     * controlState.
     */
    public SchedulingRunnable(ScheduleSetting scheduleSetting, Integer controlState) {
        this.scheduleSetting = scheduleSetting;
        this.controlState = controlState;
    }

    @Override
    public void run() {
        log.info("定时任务开始执行 - ");
        long startTime = System.currentTimeMillis();

        try {
            // Blank instance used only as the active-record handle for selectList; its unset
            // fields play no part in the query.
            SchedulingLoop schedulingLoop = new SchedulingLoop();

            // Filters on the setting's job id, whereas equals and hashCode use the task delegation
            // id.
            List<SchedulingLoop> schedulingLoops = schedulingLoop.selectList(new LambdaQueryWrapper<SchedulingLoop>()
                    .eq(SchedulingLoop::getSchedulingSettingId, scheduleSetting.getJobId())

            );

            for (SchedulingLoop loop : schedulingLoops) {

                String publish = "";
                String loopUrl = loop.getLoopUrl();
                String node = "SwitchOn";

                // 控制类型
                Message.CtrlRequest.CtrlType ctrlType;
                // Unboxes controlType, so a row with a null type throws here; the outer catch then
                // abandons all remaining loops.
                switch (loop.getControlType()) {
                    case 1:
                        ctrlType = Message.CtrlRequest.CtrlType.SIMPLE;
                        break;
                    case 2:
                        ctrlType = Message.CtrlRequest.CtrlType.SINGLEIO;
                        break;
                    case 3:
                        ctrlType = Message.CtrlRequest.CtrlType.SINGLEIO;
                        break;
                    default:
                        ctrlType = Message.CtrlRequest.CtrlType.IO;
                }

                // 开关状态 TODO 此处只针对开关，没有数值及数值断位归零进行设计，如需添加需进一步开发
                if (controlState == OPEN) {

                    publish = "True";
                    // Type 3 replaces "True" with its own fixed string; type 2 uses the same
                    // SINGLEIO mode but keeps "True".
                    if (loop.getControlType().equals(3)) {
                        publish = "1#5555";
                    }

                } else if (controlState == CLOSE) {
                    // Reached only for state 0; with state 1 the branch above sets the payload
                    // instead.
                    publish = "False";
                    if (loop.getControlType().equals(3)) {
                        publish = "1#AAAA";
                    }
                }

                Message.MessageBody.Builder messageBuilder = Message.MessageBody.newBuilder();
                // 设置数据包类型
                messageBuilder.setDataType(Message.MessageBody.DataType.CtrlRequest);
                Message.CtrlRequest.Builder ctrlBuilder = Message.CtrlRequest.newBuilder();
                // 控制唯一id
                String uuid = UUID.randomUUID().toString();
                ctrlBuilder.setCtrlId(uuid);
                // 设置控制模式
                ctrlBuilder.setType(ctrlType);
                // 设置主题
                ctrlBuilder.setLoopUrl(loopUrl);
                // 设置节点，默认为SwitchOn
                ctrlBuilder.setNode(node);
                // 设置发送的消息，如：True
                ctrlBuilder.setPublishData(publish);

                Message.CtrlRequest request = ctrlBuilder.build();

                messageBuilder.setCtrlRequest(request);

                Message.MessageBody messageBody = messageBuilder.build();

                log.info("控制: {}", messageBody);
                // Type and id are read back from the built message, so they equal ctrlType and
                // uuid set above.
                Message.CtrlRequest ctrlRequest = messageBody.getCtrlRequest();
                String ctrlId = ctrlRequest.getCtrlId();

                // 获取spring上下文
                ApplicationContext applicationContext = ApplicationContextUtil.getApplicationContext();
                // CtrlService is resolved from the static context holder on every iteration
                // because this class has no injected fields.
                CtrlService ctrlService = applicationContext.getBean(CtrlService.class);

                // 返回数据用
                Message.MessageBody dataResponse = null;
                // 区分控制类型
                switch (ctrlRequest.getType()) {
                    case IO:
                        dataResponse = ctrlService.ioCtrl(ctrlRequest, ctrlId);
                        dataResponse.toByteArray();

                        break;
                    case SIMPLE:
                        dataResponse = ctrlService.simpleCtrl(ctrlRequest, ctrlId);
                        dataResponse.toByteArray();

                        break;
                    case SINGLEIO:
                        dataResponse = ctrlService.singleIOCtrl(ctrlRequest, ctrlId);
                        dataResponse.toByteArray();

                        break;
                    default:
                        log.warn("未知的控制类型，{}, id, {}", ctrlRequest.getType(), ctrlId);
                        break;
                }

            }

        } catch (Exception ex) {
            // Any failure ends the loop at that point and is only logged, so run still returns
            // normally and records its duration.
            log.error("定时任务执行异常: ", ex);
        }

        // The elapsed time covers the database query and every control call, including runs cut
        // short by an exception.
        long times = System.currentTimeMillis() - startTime;
        log.info("定时任务执行结束 - 耗时：{} 毫秒", times);
    }

    /**
     * Equality ignores the job id that run queries by; it compares only the task delegation id and
     * controlState, and a null task delegation id throws.
     */
    @Override
    public boolean equals(Object o) {

        if (this == o) {
            return true;
        }

        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        SchedulingRunnable that = (SchedulingRunnable) o;

        return scheduleSetting.getTaskDelegationId().equals(that.scheduleSetting.getTaskDelegationId()) &&
                this.controlState.equals(that.controlState);
    }

    @Override
    public int hashCode() {
        // Hashes the same two values that equals compares, so equal instances get equal hash
        // codes.
        return Objects.hash(scheduleSetting.getTaskDelegationId(), controlState);
    }

}
