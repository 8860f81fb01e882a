/*
 * Contract for a Modbus request: its address, length and unit block, and the Station it targets.
 */
package com.lordara.eboxjava.modbus.request;

import com.lordara.eboxjava.entity.Station;
import com.lordara.eboxjava.proto.Request;

/**
 * @description: 请求的点位
 */
public interface ModbusRequestBody extends Request {

    // 获取请求
    RequestBase getRequest();

    Station getStation();

}
