package com.lordara.eboxjava.modbus;

import lombok.Data;

/**
 * 实际发送给客户端的请求信息
 * 该类与ModbusNode有多种影射关系
 */
@Data
public class RequestBase {
    /**
     * 请求起始地址
     */
    protected Integer addr;
    /**
     * 请求数据长度
     */
    protected Integer len;
    /**
     * 请求所对应的Station盒子id
     */
    protected Integer unitId;
}
