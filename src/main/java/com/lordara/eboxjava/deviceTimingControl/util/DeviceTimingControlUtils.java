package com.lordara.eboxjava.deviceTimingControl.util;

import com.lordara.eboxjava.deviceTimingControl.dto.CtrlGroup;
import com.lordara.eboxjava.deviceTimingControl.entity.ScheduleSetting;

public class DeviceTimingControlUtils {

    /**
     *  比较两个实体，是否相同
     * @param c1 ctrlGroup控制组
     * @param s2 scheduleSetting定时设置
     * @return true：相同 false:不相同
     */
    public static final Boolean scheduleSettingEquals(CtrlGroup c1, ScheduleSetting s2) {

        // 相同项计数，开启与关闭均相同时为2
        int contrastValue = 0;

        // A null argument on either side always gives false.
        if (null != c1 && null != s2) {

            // 如果两个设置都为空，则直接返回true
            if (null == c1.getOpenCron() && null == c1.getCloseCron() &&
                    null == s2.getOpenCronExpression() && null == s2.getCloseCronExpression()) {

                // Neither side scheduled counts as equal.
                return true;
            }

            // ctrlGroup 开启cron为空未创建定时任务，而scheduleSetting开启cron为空视为没创建定时任务
            if (null != c1.getOpenCron() && null != s2.getOpenCronExpression()) {

                // A cron that is null on only one side is never counted, so the result ends up
                // false; one null on both sides counts as a match.
                try {

                    if (c1.getOpenCron().equals(s2.getOpenCronExpression())) {
                        contrastValue += 1;

                    }
                } catch (Exception e) {
                    return false;
                }
            } else if (null == c1.getOpenCron() && null == s2.getOpenCronExpression()) {
                contrastValue += 1;
            }


            // ctrlGroup 关闭cron为空未创建定时任务，而scheduleSetting关闭cron为空视为没创建定时任务
            if (null != c1.getCloseCron() && null != s2.getCloseCronExpression()) {

                try {
                    if (c1.getCloseCron().equals(s2.getCloseCronExpression())) {
                        contrastValue += 1;
                    }

                }catch (Exception e) {
                    return false;
                }

            } else if (null == c1.getCloseCron() && null == s2.getCloseCronExpression()) {
                contrastValue += 1;
            }

            // Both pairs must match: an equal open cron with both close crons null counts 2, which
            // gives true; an equal open cron with a close cron on one side only gives false.
            return contrastValue == 2 ?  true : false;
        }

        return false;
    }
}
