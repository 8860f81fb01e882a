package com.lordara.eboxjava.service;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.lordara.eboxjava.entity.MqttSubscription;
import com.lordara.eboxjava.mapper.MqttSubscriptionMapper;

import org.springframework.stereotype.Service;

/**
 * <p>
 * mqtt_subscription 服务实现类
 * </p>
 */
@Service
public class MqttSubscriptionServiceImpl extends ServiceImpl<MqttSubscriptionMapper, MqttSubscription> implements MqttSubscriptionService {

}
