/*
 * Active-record entity for schedule_setting. As a MyBatis-Plus Model, each instance inserts,
 * selects, updates and deletes itself, and the timing controller drives it that way. Only rows
 * whose jobStatus is 1 have their open and close cron tasks registered.
 */
package com.lordara.eboxjava.deviceTimingControl.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import com.baomidou.mybatisplus.extension.activerecord.Model;
import lombok.Data;

import java.util.Date;

/**
 * 定时设置: 一个控制组(taskDelegationId)的开启与关闭 cron
 */
@Data
@TableName("schedule_setting")
public class ScheduleSetting extends Model<ScheduleSetting> {

    /**
     * Auto-increment key, written back into the entity after a successful insert.
     */
    @TableId(type = IdType.AUTO)
    private Integer jobId;

    /**
     * 平台控制组 id
     */
    private Integer taskDelegationId;

    /**
     * 1 有效
     */
    private Integer jobStatus;

    /**
     * Passed to Spring's CronTrigger for the open task, and closeCronExpression is used the same
     * way for the close task.
     */
    private String openCronExpression;

    private String closeCronExpression;

    private Date createTime;

    private Date updateTime;

    private String remark;
}
