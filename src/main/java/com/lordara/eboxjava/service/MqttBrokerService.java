package com.lordara.eboxjava.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.lordara.eboxjava.entity.MqttBroker;

/**
 * <p>
 * mqtt_broker 服务类
 * </p>
 */
public interface MqttBrokerService extends IService<MqttBroker> {

}
