/*
 * Wraps one Modbus node as its own read request for a station, copying the station id as the unit
 * id and the node's address and length into a RequestBase.
 */
package com.lordara.eboxjava.modbus;

import com.lordara.eboxjava.entity.ModbusNode;
import com.lordara.eboxjava.entity.Station;
import lombok.Data;

/**
 * TcpClient请求封装类
 * 统一客户端发送数据流的格式
 */
@Data
public class RequestBody implements ModbusRequestBody {
    /**
     * 真实请求node
     */
    private ModbusNode modbusNode;
    /**
     * 真实请求参数
     */
    private RequestBase requestBase;
    /**
     * 请求对应的工位盒子
     */
    private Station station;

    /**
     * 该request body可由ModbusNode
     * 与 Station
     * 构建request base
     */

    public RequestBody(ModbusNode modbusNode, Station station) {
        this.modbusNode = modbusNode;
        this.station = station;

        requestBase = new RequestBase();
        requestBase.setUnitId(station.getStationId());
        // The start address is stored as hex text, so "001F" parses to 31; non-hex text throws
        // NumberFormatException.
        requestBase.setAddr(Integer.valueOf(modbusNode.getStartHex(), 16));
        requestBase.setLen(modbusNode.getDataLen());
    }

    @Override
    public RequestBase getRequest() {
        return requestBase;
    }

}
