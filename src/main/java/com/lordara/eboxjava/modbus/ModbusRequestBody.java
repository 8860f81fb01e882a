/*
 * Common contract for single and batched requests: the read parameters plus the target station.
 */
package com.lordara.eboxjava.modbus;

import com.lordara.eboxjava.entity.Station;

/**
 * TcpClient请求封装类
 * 封装多种请求类型 对应的stationId 和requestBase
 */
public interface ModbusRequestBody {
    RequestBase getRequest();
    Station getStation();
}
