/*
 * MyBatis-Plus mapper giving basic CRUD over SchedulingLoop rows, marked with the EBOX_SELF data
 * source through the DataSource annotation.
 */
package com.lordara.eboxjava.deviceTimingControl.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.lordara.eboxjava.config.DataSource;
import com.lordara.eboxjava.config.DataSourcesType;
import com.lordara.eboxjava.deviceTimingControl.entity.SchedulingLoop;

import org.springframework.stereotype.Component;

@Component
@DataSource(dataSource = DataSourcesType.EBOX_SELF)
public interface SchedulingLoopMapper extends BaseMapper<SchedulingLoop>{
}
