package com.lordara.eboxjava.service;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.lordara.eboxjava.entity.MqttBroker;
import com.lordara.eboxjava.mapper.MqttBrokerMapper;

import org.springframework.stereotype.Service;

/**
 * <p>
 * mqtt_broker 服务实现类
 * </p>
 */
@Service
public class MqttBrokerServiceImpl extends ServiceImpl<MqttBrokerMapper, MqttBroker> implements MqttBrokerService {

}
