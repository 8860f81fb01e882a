/*
 * Contract for request bodies that give both a Modbus TCP request and its owning station.
 */
package com.lordara.eboxjava.modbustcp.request;

import com.lordara.eboxjava.entity.Station;
import com.lordara.eboxjava.proto.Request;

public interface ModbusTcpRequestBody extends Request {
    ModbusTcpRequestBase getRequest();
    Station getStation();
}
