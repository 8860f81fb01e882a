package com.lordara.eboxjava.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.lordara.eboxjava.entity.MqttPushConfiguration;

/**
 * <p>
 * mqtt_push_configuration 服务类
 * </p>
 */
public interface MqttPushConfigurationService extends IService<MqttPushConfiguration> {

}
