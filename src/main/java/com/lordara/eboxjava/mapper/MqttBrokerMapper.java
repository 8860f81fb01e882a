/*
 * Marked with MyBatis @Mapper, it gives BaseMapper CRUD operations for MqttBroker entities.
 */
package com.lordara.eboxjava.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.lordara.eboxjava.entity.MqttBroker;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface MqttBrokerMapper extends BaseMapper<MqttBroker> {
}
