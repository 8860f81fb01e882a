/*
 * A Paho v3 callback that only logs and prints a lost connection, while arriving messages and
 * delivery confirmations are ignored.
 */
package com.lordara.eboxjava.mqtt;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MqttCallbackImpl implements MqttCallback {

    private static final Logger log = LoggerFactory.getLogger(MqttCallbackImpl.class);
    @Override
    public void connectionLost(Throwable throwable) {
        log.error("连接中断");
        throwable.printStackTrace();
    }

    /**
     * Left empty, so any message from a subscribed topic is dropped without handling.
     */
    @Override
    public void messageArrived(String topic, MqttMessage mqttMessage) throws Exception {

    }

    @Override
    public void deliveryComplete(IMqttDeliveryToken iMqttDeliveryToken) {

    }
}
