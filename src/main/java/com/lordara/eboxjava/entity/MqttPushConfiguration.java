/*
 * MQTT push configuration, tied to a broker through brokerId.
 */
package com.lordara.eboxjava.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import lombok.Data;

/**
 * MQTT 推送配置
 */
@Data
public class MqttPushConfiguration {

    @TableId(type = IdType.AUTO)
    private Integer id;

    private Integer brokerId;
}
