/*
 * Builds one RTU request that reads a contiguous run of request nodes. The constructor takes the
 * start address from the first node, sizes the read to reach the end of the last node, and copies
 * unit id and function code from the station. The getters then expose the request, station and
 * nodes through RtuRequestBody.
 */
package com.lordara.eboxjava.rtu.request;

import com.lordara.eboxjava.entity.RequestNode;
import com.lordara.eboxjava.entity.Station;

import java.util.List;

/**
 * 批量 Rtu Request
 *
 */
public class BatchRtuRequest implements RtuRequestBody {

    /**
     * 批量请求的节点
     */
    private List<RequestNode> requestNodes;

    /**
     * 基本请求
     */
    private RtuRequestBase requestBase;

    /**
     * 站信息
     */
    private Station station;

    public BatchRtuRequest(List<RequestNode> requestNodes, Station station) {
        this.requestNodes = requestNodes;
        this.station = station;
        this.requestBase = new RtuRequestBase();

        // 求出最小和最大地址
        RequestNode first = requestNodes.get(0); // 最低位
        // This relies on the list being non-empty and sorted by address, because the first node is
        // taken as the low end and the last as the high end; an empty list throws here.
        RequestNode last = requestNodes.get(requestNodes.size() - 1); //最高位

        // 求出最低位和最高位相差
        Integer start = Integer.valueOf(first.getStartHex(), 16);
        Integer end = Integer.valueOf(last.getStartHex(), 16);

        requestBase.setAddr(start);
        // Example: starts "0A" and "14" parse to 10 and 20, and with a last dataLen of 4 the
        // length is 20 - 10 + 4 = 14.
        requestBase.setLen(end - start + last.getDataLen());

        requestBase.setUnitId(station.getStationId());
        requestBase.setFuncCode(station.getFuncCode());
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
        return this.requestNodes;
    }
}
