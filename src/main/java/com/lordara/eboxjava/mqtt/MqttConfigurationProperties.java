/*
 * Binds the mqtt.* settings for the main MQTT v3 connection: URL, client id, credentials and
 * connection options. The primitive fields default to 0 or false when a property is missing.
 */
package com.lordara.eboxjava.mqtt;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * 主 MQTT(v3) 连接配置
 */
@Data
@Component
@ConfigurationProperties(prefix = "mqtt")
public class MqttConfigurationProperties {
    private String url;
    private String clientId;
    private String username;
    private String password;
    private int connectionTimeout;
    private int keepAliveInterval;
    private boolean automaticReconnect;
    private boolean cleanSession;
    /**
     * Largest number of unacknowledged messages allowed in flight at once.
     */
    private int maxInflight;
}
