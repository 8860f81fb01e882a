/*
 * Binds the line-mqtt properties into a Spring bean that holds the connection settings for a
 * second MQTT v5 client.
 */
package com.lordara.eboxjava.secondarymqtt;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * 第二路 MQTT(v5) 连接配置
 */
@Data
@Component
@ConfigurationProperties(prefix = "line-mqtt")
public class SecondMqttConfigurationProperties {
    private String url;
    private String clientId;
    private String username;
    private String password;
    private int connectionTimeout;
    private int keepAliveInterval;
    private boolean automaticReconnect;
    private boolean cleanStart;
}
