package com.lordara.eboxjava.deviceTimingControl;

import com.lordara.eboxjava.deviceTimingControl.dto.CtrlGroup;
import com.lordara.eboxjava.deviceTimingControl.entity.ScheduleSetting;
import com.lordara.eboxjava.deviceTimingControl.util.DeviceTimingControlUtils;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DeviceTimingControlUtilsTest {

    private static boolean same(String groupOpen, String groupClose, String open, String close) {
        ScheduleSetting setting = new ScheduleSetting();
        setting.setOpenCronExpression(open);
        setting.setCloseCronExpression(close);
        return DeviceTimingControlUtils.scheduleSettingEquals(new CtrlGroup().setOpenCron(groupOpen).setCloseCron(groupClose), setting);
    }

    @Test
    void aSettingIsUpToDateOnlyWhenBothCronsMatch() {
        assertTrue(same("0 * * * * ?", "30 * * * * ?", "0 * * * * ?", "30 * * * * ?"));
        assertTrue(same(null, null, null, null));
        assertFalse(same("15 * * * * ?", "30 * * * * ?", "0 * * * * ?", "30 * * * * ?"));
        assertFalse(same("0 * * * * ?", null, "0 * * * * ?", null));
        assertFalse(same("0 * * * * ?", "30 * * * * ?", "0 * * * * ?", null));
        assertFalse(DeviceTimingControlUtils.scheduleSettingEquals(null, new ScheduleSetting()));
    }
}
