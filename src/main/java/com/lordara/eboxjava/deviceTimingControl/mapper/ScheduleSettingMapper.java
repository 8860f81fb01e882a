/*
 * Gives MyBatis-Plus CRUD access to ScheduleSetting through BaseMapper and replaces updateById
 * with fixed SQL that updates the row whose job_id matches. Every listed column is written, so a
 * null field in the argument sets that column to NULL, while create_time is never changed.
 */
package com.lordara.eboxjava.deviceTimingControl.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.lordara.eboxjava.config.DataSource;
import com.lordara.eboxjava.config.DataSourcesType;
import com.lordara.eboxjava.deviceTimingControl.entity.ScheduleSetting;

import org.apache.ibatis.annotations.Update;
import org.springframework.stereotype.Component;

/**
 * Bound to the EBOX_SELF source named in the project's DataSource annotation.
 */
@Component
@DataSource(dataSource = DataSourcesType.EBOX_SELF)
public interface ScheduleSettingMapper extends BaseMapper<ScheduleSetting> {


    /**
     * 根据主键更新记录
     */
    @Override
    @Update("UPDATE schedule_setting SET job_status = #{jobStatus}, " +
            "task_delegation_id=#{taskDelegationId}, " +
            "update_time = #{updateTime}, " +
            "open_cron_expression=#{openCronExpression}, " +
            "close_cron_expression=#{closeCronExpression}," +
            "remark=#{remark} " +
            "WHERE job_id = #{jobId}")
    //注意主键id
    int updateById(ScheduleSetting scheduleSetting);


}
