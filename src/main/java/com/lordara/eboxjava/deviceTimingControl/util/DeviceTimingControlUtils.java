package com.lordara.eboxjava.deviceTimingControl.util;

import com.lordara.eboxjava.deviceTimingControl.dto.CtrlGroup;
import com.lordara.eboxjava.deviceTimingControl.entity.ScheduleSetting;

public class DeviceTimingControlUtils {

    /**
     *  比较两个实体，是否相同
     * @param ctrlGroup 控制组
     * @param scheduleSetting 定时设置
     * @return true：相同 false:不相同
     */
    public static final Boolean scheduleSettingEquals(CtrlGroup ctrlGroup, ScheduleSetting scheduleSetting) {

        // 相同项计数，开启与关闭均相同时为2
        int contrastValue = 0;

        // A null argument on either side always gives false.
        if (null != ctrlGroup && null != scheduleSetting) {

            // 如果两个设置都为空，则直接返回true
            if (null == ctrlGroup.getOpenCron() && null == ctrlGroup.getCloseCron() &&
                    null == scheduleSetting.getOpenCronExpression() && null == scheduleSetting.getCloseCronExpression()) {

                // Neither side scheduled counts as equal.
                return true;
            }

            // ctrlGroup 开启cron为空未创建定时任务，而scheduleSetting开启cron为空视为没创建定时任务
            if (null != ctrlGroup.getOpenCron() && null != scheduleSetting.getOpenCronExpression()) {

                // A cron that is null on only one side is never counted, so the result ends up
                // false; one null on both sides counts as a match.
                try {

                    if (ctrlGroup.getOpenCron().equals(scheduleSetting.getOpenCronExpression())) {
                        contrastValue += 1;

                    }
                } catch (Exception e) {
                    return false;
                }
            } else if (null == ctrlGroup.getOpenCron() && null == scheduleSetting.getOpenCronExpression()) {
                contrastValue += 1;
            }


            // ctrlGroup 关闭cron为空未创建定时任务，而scheduleSetting关闭cron为空视为没创建定时任务
            if (null != ctrlGroup.getCloseCron() && null != scheduleSetting.getCloseCronExpression()) {

                try {
                    if (ctrlGroup.getCloseCron().equals(scheduleSetting.getCloseCronExpression())) {
                        contrastValue += 1;
                    }

                }catch (Exception e) {
                    return false;
                }

            } else if (null == ctrlGroup.getCloseCron() && null == scheduleSetting.getCloseCronExpression()) {
                contrastValue += 1;
            }

            // Both pairs must match: an equal open cron with both close crons null counts 2, which
            // gives true; an equal open cron with a close cron on one side only gives false.
            return contrastValue == 2 ?  true : false;
        }

        return false;
    }
}
