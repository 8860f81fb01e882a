package com.lordara.eboxjava.mqtt;

import com.lordara.eboxjava.entity.RequestNode;
import com.lordara.eboxjava.entity.Station;

import org.eclipse.paho.mqttv5.common.MqttException;
import org.eclipse.paho.mqttv5.common.MqttMessage;

/**
 * OpenPublisherProcess or ClosePublisherProcess implements this, chosen by local.message.enable
 * being true or false. Both log send failures rather than throwing them.
 */
public interface PublisherProcess {
    /**
     * MQTT推送消息。组合点单独推送;
     *
     * @param topic
     * @param message
     */
    void send(String topic, MqttMessage message) throws MqttException;

    /**
     * MQTT推送消息。最简单的是普点推送;
     *
     * @param node
     * @param station
     * @param obj
     */
    void send(RequestNode node, Station station, Object obj);

    /**
     * MQTT推送消息。除了node，其他参数都是自己构造;
     *
     * @param serverName
     * @param loopUrl
     * @param node
     * @param obj
     */
    void send(String serverName, String loopUrl, String node, Object obj);
}
