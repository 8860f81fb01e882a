package com.lordara.eboxjava.charging.nettyTcpServer.pojo;

import lombok.Data;

/**
 * 登录帧中的充电桩信息
 */
@Data
public class ChargingPileDeviceInformation {
    /**
     * 报文第 9-34 字节: 终端编号 终端序列号 加密方式 功能码 设备编号 时间标记
     */
    private byte[] deviceInformation;
    private String deviceSerialNum;
    private String deviceId;
    private String deviceType;
}
