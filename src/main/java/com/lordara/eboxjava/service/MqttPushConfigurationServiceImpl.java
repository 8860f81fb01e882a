package com.lordara.eboxjava.service;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.lordara.eboxjava.entity.MqttPushConfiguration;
import com.lordara.eboxjava.mapper.MqttPushConfigurationMapper;

import org.springframework.stereotype.Service;

/**
 * <p>
 * mqtt_push_configuration 服务实现类
 * </p>
 */
@Service
public class MqttPushConfigurationServiceImpl extends ServiceImpl<MqttPushConfigurationMapper, MqttPushConfiguration> implements MqttPushConfigurationService {

}
