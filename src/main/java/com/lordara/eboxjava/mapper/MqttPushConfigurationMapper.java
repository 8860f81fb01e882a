/*
 * Marked with MyBatis @Mapper, it gives BaseMapper CRUD operations for MqttPushConfiguration
 * entities.
 */
package com.lordara.eboxjava.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.lordara.eboxjava.entity.MqttPushConfiguration;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface MqttPushConfigurationMapper extends BaseMapper<MqttPushConfiguration> {
}
