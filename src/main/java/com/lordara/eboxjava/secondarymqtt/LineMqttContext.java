/*
 * Holds the injected client, callback and connect options for the line MQTT connection and drives
 * its lifecycle. start attaches the callback and then connects, and stop disconnects and then
 * closes.
 */
package com.lordara.eboxjava.secondarymqtt;

import javax.annotation.Resource;

import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LineMqttContext {
    private static final Logger log = LoggerFactory.getLogger(LineMqttContext.class);
    @Resource
    private SecondMqttConfigurationProperties properties;
    @Resource(name = "lineMqttClient")
    private MqttClient mqttClient;
    @Resource(name = "lineMqttCallback")
    private MqttCallback mqttCallback;
    @Resource(name = "lineMqttConnectionOptions")
    private MqttConnectOptions mqttConnectionOptions;

    public void stop() throws MqttException {
        mqttClient.disconnect();
        // Disconnect must come first, because Paho's close expects a disconnected client. Once
        // closed, this client cannot be connected again.
        mqttClient.close();
    }

    public void start() throws MqttException {
        // The callback is attached before connecting, so it is in place for any traffic that
        // arrives once the connection is up.
        mqttClient.setCallback(mqttCallback);
        mqttClient.connect(mqttConnectionOptions);
        log.info("mqtt 连接成功");
    }

}
