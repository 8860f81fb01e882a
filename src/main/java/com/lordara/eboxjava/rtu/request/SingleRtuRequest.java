/*
 * Wraps a single request node as an RTU request. The constructor fills unit id and function code
 * from the station, and length and start address from the node, so callers can handle it like a
 * batch through RtuRequestBody.
 */
package com.lordara.eboxjava.rtu.request;

import com.lordara.eboxjava.entity.RequestNode;
import com.lordara.eboxjava.entity.Station;
import lombok.Data;

import java.util.Collections;
import java.util.List;

/**
 * 单独的请求
 *
 */
@Data
public class SingleRtuRequest implements RtuRequestBody {

    /**
     * 基本请求
     */
    private RtuRequestBase requestBase;

    /**
     * 请求节点
     */
    private RequestNode requestNode;

    /**
     * 站
     */
    private Station station;

    public SingleRtuRequest(RequestNode requestNode, Station station) {
        this.requestNode = requestNode;
        this.station = station;
        this.requestBase = new RtuRequestBase();

        this.requestBase.setUnitId(station.getStationId());
        this.requestBase.setLen(requestNode.getDataLen());
        this.requestBase.setFuncCode(station.getFuncCode());
        String startHex = requestNode.getStartHex();
        // A null or empty hex start leaves addr null instead of throwing; otherwise it parses as
        // base 16, so "1F" becomes 31.
        this.requestBase.setAddr(startHex == null || startHex.isEmpty() ? null : Integer.valueOf(startHex, 16));
    }

    @Override
    public RtuRequestBase getRequest() {
        return this.requestBase;
    }

    @Override
    public Station getStation() {
        return this.station;
    }

    @Override
    public List<RequestNode> getRequestNodes() {
        // Returns a one-element immutable list, so a single node fits the same list-based
        // interface as a batch.
        return Collections.singletonList(this.requestNode);
    }
}
