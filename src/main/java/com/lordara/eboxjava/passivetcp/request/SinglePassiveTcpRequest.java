/*
 * Builds a request for one node. The unit id and function code come from the station, and the
 * address and length come from the node. getRequestNodes returns that node as a one-element list,
 * so callers can treat it like a batch.
 */
package com.lordara.eboxjava.passivetcp.request;

import com.lordara.eboxjava.entity.RequestNode;
import com.lordara.eboxjava.entity.Station;
import lombok.Data;

import java.util.Collections;
import java.util.List;

@Data
public class SinglePassiveTcpRequest implements PassiveTcpRequestBody {
    private RequestNode requestNode;
    private Station station;
    private PassiveTcpRequestBase requestBase;

    public SinglePassiveTcpRequest(RequestNode requestNode, Station station) {
        this.requestNode = requestNode;
        this.station = station;
        this.requestBase = new PassiveTcpRequestBase();
        
        requestBase.setUnitId(station.getStationId());
        requestBase.setLen(requestNode.getDataLen());
        requestBase.setFuncCode(station.getFuncCode());
        String startHex = requestNode.getStartHex();
        // A null or empty start hex leaves addr null instead of failing in Integer.valueOf. A
        // value such as "1A" parses as 26.
        requestBase.setAddr(startHex == null || startHex.isEmpty() ? null : Integer.valueOf(startHex, 16));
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
        return Collections.singletonList(requestNode);
    }

    public RequestNode getRequestNode() {
        return requestNode;
    }

    public PassiveTcpRequestBase getRequestBase() {
        return requestBase;
    }
}
