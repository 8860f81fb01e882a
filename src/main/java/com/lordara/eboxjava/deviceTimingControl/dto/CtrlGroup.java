/*
 * Carries one control group's schedule fields and its DeviceLoop list; Lombok generates the
 * accessors, and each setter returns this so calls can chain.
 */
package com.lordara.eboxjava.deviceTimingControl.dto;

import java.util.Date;
import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class CtrlGroup {
    private Integer id;
    private String groupName;
    private Integer projectId;
    private String period;
    private String periodDescription;
    private String openTime;
    private String closeTime;
    private String openCron;
    private String closeCron;
    private Date updateDate;
    private List<DeviceLoop> deviceList;

}
