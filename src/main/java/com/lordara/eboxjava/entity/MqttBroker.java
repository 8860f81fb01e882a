/*
 * Connection settings for an MQTT broker. connectionType separates brokers used for subscribing
 * from brokers used for pushing.
 */
package com.lordara.eboxjava.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import lombok.Data;

/**
 * MQTT 服务器连接配置
 */
@Data
public class MqttBroker {

    @TableId(type = IdType.AUTO)
    private Integer id;

    private String name;

    private String brokerUrl;

    /**
     * Client identifier presented to the broker when connecting.
     */
    private String clientId;

    private String username;

    private String password;

    /**
     * "subscribe" 或 "push"
     */
    private String connectionType;
}
