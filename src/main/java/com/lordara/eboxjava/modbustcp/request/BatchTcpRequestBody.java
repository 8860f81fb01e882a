/*
 * Merges one station's point requests into a single Modbus TCP request over one contiguous address
 * range. The constructor derives the start address and length from the first and last nodes, and
 * copies the unit id and function code from the station. getRequest returns this prebuilt request.
 */
package com.lordara.eboxjava.modbustcp.request;

import com.lordara.eboxjava.entity.RequestNode;
import com.lordara.eboxjava.entity.Station;

import java.util.List;

import lombok.Data;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Modbus TCP 请求封装
 * <p>
 * 将多个点位读写请求封装为一个实际的 Modbus TCP 请求
 * 可以将一台 Modbus RTU 设备理解为有多个寄存器，然后根据地址和偏移量读取寄存器
 *
 */
@Data
public class BatchTcpRequestBody implements ModbusTcpRequestBody {
    private static final Logger log = LoggerFactory.getLogger(BatchTcpRequestBody.class);

    /**
     * 实际需要请求的点位列表
     */
    private List<RequestNode> requestNodeList;

    /**
     * Modbus TCP 请求
     */
    private ModbusTcpRequestBase requestBase;

    /**
     * 所属的站
     */
    private Station station;

    /**
     * 遍历 requestNodeList 设置请求起点和长度
     *
     * @param requestNodeList 点位请求
     * @param station         所属站
     */
    public BatchTcpRequestBody(List<RequestNode> requestNodeList, Station station) {
        this.requestNodeList = requestNodeList;
        this.station = station;
        // The list must be non-empty, or get(0) throws. Only the first and last nodes are read, so
        // the range covers the rest only if the list is sorted by ascending address.
        RequestNode first = requestNodeList.get(0);
        RequestNode last = requestNodeList.get(requestNodeList.size() - 1);
        Integer start = Integer.valueOf(first.getStartHex(), 16);
        Integer end = Integer.valueOf(last.getStartHex(), 16);
        this.requestBase = new ModbusTcpRequestBase();
        this.requestBase.setAddr(start);
        // Example: first at hex 0010 (16) and last at hex 0014 (20) with data length 2 gives 20 -
        // 16 + 2 = 6.
        this.requestBase.setLen(end - start + last.getDataLen()); // 终点地址 - 起点地址 + 长度
        this.requestBase.setUnitId(station.getStationId());
        this.requestBase.setFuncCode(station.getFuncCode());
    }

    @Override
    public ModbusTcpRequestBase getRequest() {
        return this.requestBase;
    }
}
