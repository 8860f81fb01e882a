package com.lordara.eboxjava.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import lombok.Data;

/**
 * MQTT 订阅主题, id 即 json_mapping_rule.sub_id
 */
@Data
public class MqttSubscription {

    @TableId(type = IdType.AUTO)
    private Integer id;

    private Integer brokerId;

    private String topic;

    /**
     * 主题解析格式, 用于从主题中取出 loop 等值
     */
    private String topicFormat;
}
