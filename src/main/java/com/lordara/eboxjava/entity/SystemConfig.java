/*
 * Holds the system configuration row for MyBatis-Plus, with Lombok generating the accessors; the
 * server, MQTT broker and API meter lists are not columns, so a loaded row leaves them null until
 * code fills them.
 */
package com.lordara.eboxjava.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import lombok.Data;

import java.util.List;

/**
 * 系统配置
 */
@Data
public class SystemConfig {
    /**
     * The database assigns the id by auto-increment on insert.
     */
    @TableId(type = IdType.AUTO)
    private Integer id;
    private Integer collectInterval;//数据采集周期
    private Integer timeout;//仪表采集超时时间
    private Integer groupSize;
    private Integer connectNum;
    private String projectName;
    private String eboxId; // 身份标识
    private Integer areaId;
    private Integer sleep;
    private String name;

    @TableField(exist = false)  // mybatis-plus会自动判定,需要临时变量地方加此注解
    private List<ServerConfig> servers;

    @TableField(exist = false)
    private List<MqttBroker> mqtts;

    @TableField(exist = false)
    private List<Meter> apis;

}
