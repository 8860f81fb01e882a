package com.lordara.eboxjava.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.lordara.eboxjava.entity.MqttSubscription;

/**
 * <p>
 * mqtt_subscription 服务类
 * </p>
 */
public interface MqttSubscriptionService extends IService<MqttSubscription> {

}
