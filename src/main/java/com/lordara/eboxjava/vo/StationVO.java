package com.lordara.eboxjava.vo;

import java.io.Serializable;
import java.util.Set;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;

import lombok.Data;

/**
 * 设备信息
 */
@Data
public class StationVO implements Serializable {
    /**
     * 设备 ID
     */
    private Integer id;

    /**
     * 站 ID
     */
    @NotNull
    private Integer stationId;

    /**
     * 门环号、终端号
     */
    private String loopUrl;

    /**
     * 设备名称
     */
    private String name;

    /**
     * 设备在通信服务中名称
     */
    @NotBlank
    private String serverName;

    /**
     * 节点数据库表
     */
    private String nodeTab;

    /**
     * 设备启用状态
     */
    private Integer enable;

    /**
     * 功能码
     */
    private Integer funcCode;

    /**
     * 设备类型描述
     */
    private String deviceTypeText;

    /**
     * 设备类型
     */
    private String deviceType;

    /**
     * 设备制造厂商
     */
    private String deviceManufacturer;

    /**
     * 设备型号名称
     */
    private String deviceName;

    /**
     * 偏移量
     */
    @NotNull
    private Integer increment;

    /**
     * 测点数量
     */
    @NotNull
    private Integer number;

    /**
     * CT 变比
     */
    private Integer ctRatio;

    /**
     * PT 变比
     */
    private Integer ptRatio;

    /**
     * 测点名称
     */
    private Set<String> nameSet;

    /**
     * 设备协议 id
     */
    @NotNull
    private Long deviceProtocolId;
}
