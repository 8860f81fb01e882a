/*
 * Builds the Paho MQTT v3 client beans used when local.message.enable is "true". Connect options
 * are filled from MqttConfigurationProperties; the client is created from the configured URL and
 * client id, connected with those options, then given the callback. Each bean is @Primary, so it
 * is chosen over other beans of the same type. Spring resolves the order through the method
 * parameters, so the options and callback exist before the client.
 */
package com.lordara.eboxjava.mqtt;

import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;

/**
 * @Description: MQTT初始化配置类
 */
@Configuration
@ConditionalOnProperty(name = "local.message.enable", havingValue = "true")
public class MqttAutoConfig {

    @Primary
    @Bean
    MqttCallback mqttCallback() {
        return new MqttCallbackImpl();
    }

    @Primary
    @Bean
    public MqttClient mqttClient(MqttConfigurationProperties properties, MqttConnectOptions mqttConnectOptions, MqttCallback mqttCallback) throws MqttException {
        String url = properties.getUrl();
        String clientId = properties.getClientId();
        MqttClient mqttClient = new MqttClient(url, clientId);
        // Connecting happens while the bean is created, so a broker that cannot be reached throws
        // MqttException and fails context startup.
        mqttClient.connect(mqttConnectOptions);
        mqttClient.setCallback(mqttCallback);
        return mqttClient;
    }

    @Primary
    @Bean
    public MqttConnectOptions mqttConnectOptions(MqttConfigurationProperties properties) {
        String username = properties.getUsername();
        String password = properties.getPassword();
        int connectionTimeout = properties.getConnectionTimeout();
        int keepAliveInterval = properties.getKeepAliveInterval();
        boolean automaticReconnect = properties.isAutomaticReconnect();
        boolean cleanSession = properties.isCleanSession();
        MqttConnectOptions options = new MqttConnectOptions();
        options.setAutomaticReconnect(automaticReconnect);
        options.setConnectionTimeout(connectionTimeout);
        options.setKeepAliveInterval(keepAliveInterval);
        options.setUserName(username);
        // A configured password is required here, since a null one would throw
        // NullPointerException.
        options.setPassword(password.toCharArray());
        options.setCleanSession(cleanSession);
        // Caps how many QoS 1 or 2 messages may await acknowledgement at once.
        options.setMaxInflight(properties.getMaxInflight());
        return options;
    }
}
