/*
 * Callback contract for handling one MQTT v3 message received on a given topic.
 */
package com.lordara.eboxjava.secondarymqtt.message;

import org.eclipse.paho.client.mqttv3.MqttMessage;

/**
 * @description: 子节点消息处理接口
 **/
public interface MessageProcess {

    void process(String topic, MqttMessage mqttMessage);
}
