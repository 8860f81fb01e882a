/*
 * Active-record row of table scheduling_loop that ties one loop URL and a control type code to a
 * scheduling setting.
 */
package com.lordara.eboxjava.deviceTimingControl.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import com.baomidou.mybatisplus.extension.activerecord.Model;
import lombok.Data;

@Data
@TableName("scheduling_loop")
public class SchedulingLoop extends Model<SchedulingLoop> {

    @TableId(type = IdType.AUTO)
    private Integer id;

    private String loopUrl;

    private Integer schedulingSettingId;

    /**
     * Read by SchedulingRunnable: 1 selects SIMPLE, 2 and 3 select SINGLEIO, anything else selects
     * IO; 3 also changes the payload.
     */
    private Integer controlType;
}
