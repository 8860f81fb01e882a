package com.lordara.eboxjava.vo;

import com.lordara.eboxjava.entity.ControlProtocol;
import com.lordara.eboxjava.entity.RequestNode;
import lombok.Data;

import java.io.Serializable;
import java.util.List;

import javax.validation.constraints.NotBlank;

/**
 *  设备协议 VO
 */
@Data
public class DeviceProtocolVO implements Serializable {

    /**
     * 设备协议 ID
     */
    private Long id;
    /**
     * 设备名称
     */
    @NotBlank
    private String deviceName;
    /**
     * 设备类型
     */
    @NotBlank
    private String deviceType;
    /**
     * 设备厂商
     */
    @NotBlank
    private String deviceManufacturer;
    /**
     * 设备型号
     */
    @NotBlank
    private String deviceModel;
    /**
     * 遥测消息表名称
     */
    private String telemetryTableName;
    /**
     * 遥测功能码
     */
    private Integer telemetryFunctionCode;
    /**
     * 遥控消息表名称
     */
    private String controlTableName;
    /**
     * 遥控功能码
     */
    private Integer controlFunctionCode;
    /**
     * 遥测节点集合
     */
    private List<RequestNode> telemetryList;
    /**
     * 遥控节点集合
     */
    private List<ControlProtocol> controlList;

}
