/*
 * I/O device record with network address, port, enable flag and protocol. online is worked out at
 * runtime and not stored in the table.
 */
package com.lordara.eboxjava.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import lombok.Data;

/**
 * I/O 设备(服务)配置, 表 server_config
 */
@Data
public class ServerConfig {

    @TableId(type = IdType.AUTO)
    private Integer id;

    private String name;

    private String ip;

    private String mac;

    private Integer serverPort;

    private Integer enable;

    /**
     * 协议类型
     */
    private Proto proto;

    /**
     * 是否在线, 不是表字段
     */
    @TableField(exist = false)
    private Boolean online;

    /**
     * Protocol choices for the proto field, which holds one of these constants.
     */
    public enum Proto {
        MODBUS, PACE, MODBUSTCP, RTU, PASSIVETCP, PASSIVETCPSR
    }
}
