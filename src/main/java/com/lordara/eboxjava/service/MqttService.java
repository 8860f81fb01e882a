/*
 * Spring facade over MqttClientManager. Initialization, publishing and adding or removing
 * subscriptions are each passed straight to the manager, and any MqttException from it reaches the
 * caller.
 */
package com.lordara.eboxjava.service;

import com.lordara.eboxjava.entity.MqttBroker;
import com.lordara.eboxjava.entity.MqttSubscription;
import com.lordara.eboxjava.mqtt.MqttClientManager;

import org.eclipse.paho.mqttv5.common.MqttException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class MqttService {

    @Autowired
    private MqttClientManager mqttClientManager;

    // 初始化
    public void initialize() throws MqttException {
        mqttClientManager.initializeClients();
    }

    // 发布消息到指定主题
    public void publishToAll(String topic, String message) throws MqttException {
        mqttClientManager.pushMessageToAll(topic, message);
    }

    // 添加订阅
    public void addSubscription(MqttSubscription subscription, MqttBroker broker) throws MqttException {
        // Adding a subscription also takes the broker, while removing one needs only the
        // subscription.
        mqttClientManager.addSubscription(subscription, broker);
    }

    // 移除订阅
    public void removeSubscription(MqttSubscription subscription) throws MqttException {
        mqttClientManager.removeSubscription(subscription);
    }
}
