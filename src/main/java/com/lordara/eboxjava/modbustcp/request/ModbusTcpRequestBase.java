package com.lordara.eboxjava.modbustcp.request;

import lombok.Data;

/**
 * 基础 Modbus TCP 请求
 *
 */
@Data
public class ModbusTcpRequestBase {

    /**
     * 从机地址
     */
    private Integer unitId;
    /**
     * 功能码
     */
    private Integer funcCode;
    /**
     * 装置开始地址
     */
    private Integer addr;
    /**
     * 装置所需寄存器数
     */
    private Integer len;
    /**
     * 事务标识, 发送时由 ModbusTcpNettyClient 填写
     */
    private Integer transactionId;
    /**
     * 功能码 0x10 写入的寄存器值
     */
    private Long data;
}
