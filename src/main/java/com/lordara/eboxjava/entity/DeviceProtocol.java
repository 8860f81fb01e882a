/*
 * Describes one device model together with the names of its telemetry and control tables and the
 * function code used with each table.
 */
package com.lordara.eboxjava.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import lombok.Data;

/**
 * 设备协议: 遥测节点表与遥控表(均在 ebox_config 库)的表名和功能码
 */
@Data
public class DeviceProtocol {

    @TableId(type = IdType.AUTO)
    private Long id;

    private String deviceName;

    private String deviceType;

    private String deviceManufacturer;

    private String deviceModel;

    /**
     * 遥测节点表表名
     */
    private String telemetryTableName;

    /**
     * Function code paired with telemetryTableName, and controlFunctionCode is paired with
     * controlTableName.
     */
    private Integer telemetryFunctionCode;

    /**
     * 遥控表表名
     */
    private String controlTableName;

    private Integer controlFunctionCode;
}
