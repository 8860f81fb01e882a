/*
 * Marked with MyBatis @Mapper, it gives BaseMapper CRUD operations for MqttSubscription entities.
 */
package com.lordara.eboxjava.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.lordara.eboxjava.entity.MqttSubscription;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface MqttSubscriptionMapper extends BaseMapper<MqttSubscription> {
}
