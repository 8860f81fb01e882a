/*
 * Describes one read that spans a list of request nodes for a station. The address is the first
 * node's start, and the length runs to the end of the last node. So the span is correct only when
 * the last node has the highest start.
 */
package com.lordara.eboxjava.passivetcp.request;

import com.lordara.eboxjava.entity.RequestNode;
import com.lordara.eboxjava.entity.Station;

import java.util.List;

public class BatchPassiveTcpRequest implements PassiveTcpRequestBody {

    private List<RequestNode> requestNodes;
    private Station station;
    private PassiveTcpRequestBase requestBase;

    public BatchPassiveTcpRequest(List<RequestNode> requestNodes, Station station) {
        this.requestNodes = requestNodes;
        this.station = station;
        this.requestBase = new PassiveTcpRequestBase();

        // An empty list throws IndexOutOfBoundsException here.
        RequestNode first = requestNodes.get(0);
        RequestNode last = requestNodes.get(requestNodes.size() - 1);
        Integer start = Integer.valueOf(first.getStartHex(), 16);
        Integer end = Integer.valueOf(last.getStartHex(), 16);

        requestBase.setAddr(start);
        // For example, starts "0010" and "0014" parse to 16 and 20. With a last dataLen of 2 this
        // gives len 20 - 16 + 2 = 6.
        requestBase.setLen(end - start + last.getDataLen());
        requestBase.setUnitId(station.getStationId());
        requestBase.setFuncCode(station.getFuncCode());

    }

    @Override
    public PassiveTcpRequestBase getRequest() {
        return requestBase;
    }

    @Override
    public Station getStation() {
        return station;
    }

    @Override
    public List<RequestNode> getRequestNodes() {
        return requestNodes;
    }
}
