/*
 * Merges a run of Modbus nodes from one group into a single read request for a station. The
 * request spans from the first node's start address to the end of the last node. Lombok supplies
 * getStation for the interface.
 */
package com.lordara.eboxjava.modbus;

import com.lordara.eboxjava.entity.ModbusNode;
import com.lordara.eboxjava.entity.Station;
import lombok.Data;

import java.util.List;

/**
 * 批量请求封装类:
 * 按组拼组
 */
@Data
public class BatchRequestBody implements ModbusRequestBody {
    private List<ModbusNode> modbusNodeList;
    /**
     * 真实请求参数
     */
    private RequestBase requestBase;
    /**
     * 请求对应的工位盒子
     */
    private Station station;

    public BatchRequestBody(List<ModbusNode> modbusNodeList, Station station) {
        this.modbusNodeList = modbusNodeList;
        this.station = station;
        // An empty node list fails here with IndexOutOfBoundsException.
        ModbusNode node1 = modbusNodeList.get(0);
        ModbusNode nodee = modbusNodeList.get(modbusNodeList.size() - 1);
        Integer addr = Integer.valueOf(node1.getStartHex(), 16);
        Integer addre = Integer.valueOf(nodee.getStartHex(), 16);
        requestBase = new RequestBase();
        requestBase.setAddr(addr);
        // The span includes any gap between nodes: first start 0x0A, last start 0x10 with dataLen
        // 4 gives 16 - 10 + 4 = 10.
        requestBase.setLen(addre - addr + nodee.getDataLen());
        requestBase.setUnitId(station.getStationId());
    }

    @Override
    public RequestBase getRequest() {
        return requestBase;
    }
}
