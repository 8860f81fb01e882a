/*
 * Builds one Modbus read that spans a run of request nodes for a station. The unit id comes from
 * the station, the start address from the first node, and the length reaches the end of the last
 * node.
 */
package com.lordara.eboxjava.modbus.request;

import com.lordara.eboxjava.entity.RequestNode;
import com.lordara.eboxjava.entity.Station;

import java.util.List;

import lombok.Data;

@Data
public class BatchRequestBody implements ModbusRequestBody {

    private List<RequestNode> requestNodeList;

    private RequestBase requestBase;

    private Station station;

    public BatchRequestBody(List<RequestNode> requestNodeList, Station station){
        this.requestNodeList = requestNodeList;
        this.station = station;


        // An empty list throws IndexOutOfBoundsException here. Only the first and last nodes are
        // read, so the list order decides the span.
        RequestNode first = requestNodeList.get(0);
        RequestNode last = requestNodeList.get(requestNodeList.size() - 1);

        // 从第一个点位的地址读到最后一个点位的末尾
        Integer start = Integer.valueOf(first.getStartHex(), 16);
        Integer end = Integer.valueOf(last.getStartHex(), 16);

        requestBase = new RequestBase();

        requestBase.setAddr(start);
        // For example, a first start of "0010" (16) and a last start of "0014" (20) with data
        // length 2 give a length of 20 - 16 + 2 = 6.
        requestBase.setLen((end - start) + last.getDataLen());
        requestBase.setUnitId(station.getStationId());
    }

    @Override
    public RequestBase getRequest() {
        return requestBase;
    }
}
