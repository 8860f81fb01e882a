/*
 * Splits a station's request nodes into protocol-specific request objects. PACE gets one request
 * that carries every node. For the other protocols, each node with no group becomes a single
 * request. Grouped nodes are bucketed by group number and cut into chunks of at most the
 * configured group size, and each chunk becomes one batch request. single and batch map the
 * protocol to the concrete request class.
 */
package com.lordara.eboxjava.modbus.request;

import com.lordara.eboxjava.entity.RequestNode;
import com.lordara.eboxjava.entity.ServerConfig;
import com.lordara.eboxjava.entity.Station;
import com.lordara.eboxjava.entity.SystemConfig;
import com.lordara.eboxjava.modbustcp.request.BatchTcpRequestBody;
import com.lordara.eboxjava.modbustcp.request.TcpRequestBody;
import com.lordara.eboxjava.pace.PACERequest;
import com.lordara.eboxjava.passivetcp.request.BatchPassiveTcpRequest;
import com.lordara.eboxjava.passivetcp.request.SinglePassiveTcpRequest;
import com.lordara.eboxjava.proto.Request;
import com.lordara.eboxjava.rtu.request.BatchRtuRequest;
import com.lordara.eboxjava.rtu.request.SingleRtuRequest;
import com.lordara.eboxjava.util.ByteUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.Data;

import org.springframework.stereotype.Component;

/**
 * @description: 构建/组成ModbusRequestBody
 */
@Data
@Component
public class RequestBodyFactory {

    private SystemConfig systemConfig;

    public RequestBodyFactory(SystemConfig systemConfig) {
        this.systemConfig = systemConfig;
    }

    /**
     * Callers that give no protocol get plain Modbus requests.
     */
    public List<Request> createRequestList(List<RequestNode> requestNodeList, Station station) {
        return createRequestList(requestNodeList, station, ServerConfig.Proto.MODBUS);
    }

    /**
     * 按服务的协议构建请求; 分组规则对各协议相同, PACE 则一个站一个请求
     */
    public List<Request> createRequestList(List<RequestNode> requestNodeList, Station station, ServerConfig.Proto proto) {
        List<Request> res = new ArrayList<>();
        // The PACE branch skips grouping and size limits and returns a list of exactly one
        // request.
        if (proto == ServerConfig.Proto.PACE) {
            // 编码器按两位十六进制字符写 ADR(站号) 与 CID2(功能码)
            PACERequest paceRequest = new PACERequest();
            paceRequest.setStationId(ByteUtil.toHex(station.getStationId(), 2));
            paceRequest.setFunctionCode(ByteUtil.toHex(station.getFuncCode(), 2));
            paceRequest.setNodeList(requestNodeList);
            paceRequest.setStation(station);
            res.add(paceRequest);
            return res;
        }
        // This value is unboxed in the chunk arithmetic below, so a null group size throws
        // NullPointerException, but only when some node has a group.
        Integer groupSize = systemConfig.getGroupSize();

        /*
               先不进行分组，没有组的一个点位一个请求
         */
        List<RequestNode> noGroup = requestNodeList.stream()
                .filter(n -> n.getGroups() == null).collect(Collectors.toList());
        // Ungrouped requests are added first, so they come before all batch requests in the
        // result.
        for (RequestNode requestNode : noGroup) {
            res.add(single(requestNode, station, proto));
        }

        // groupingBy keeps each group's nodes in input order, but its default HashMap gives no
        // fixed order across groups.
        Map<Integer, List<RequestNode>> groups = requestNodeList.stream()
                .filter(e -> e.getGroups() != null)
                .collect(Collectors.groupingBy(RequestNode::getGroups));

        groups.forEach((k, list) -> {
            int listSize = list.size();
            // For example, 7 nodes with a group size of 3 give ceil(7 / 3.0) = 3 chunks: indexes
            // 0-2, 3-5 and 6.
            double size = Math.ceil(1.0 * listSize / groupSize);
            for (int i = 0; i < size; i++) {
                int toIndex = (i + 1) * groupSize;
                // The last chunk is clipped to the end of the list, so it may hold fewer nodes
                // than the group size.
                if (toIndex >= listSize) {
                    toIndex = listSize;
                }
                // subList returns a view over the grouped list, so each batch request is built on
                // that list's slice.
                res.add(batch(list.subList(i * groupSize, toIndex), station, proto));
            }
        });
        return res;
    }

    /**
     * PACE never reaches this switch because it returns earlier; any protocol without a case
     * throws RuntimeException.
     */
    private Request single(RequestNode requestNode, Station station, ServerConfig.Proto proto) {
        switch (proto) {
            case MODBUS:
                return new RequestBody(requestNode, station);
            case MODBUSTCP:
                return new TcpRequestBody(requestNode, station);
            case RTU:
                return new SingleRtuRequest(requestNode, station);
            case PASSIVETCP:
            case PASSIVETCPSR:
                return new SinglePassiveTcpRequest(requestNode, station);
            default:
                throw new RuntimeException("未知的协议类型: " + proto);
        }
    }

    /**
     * Uses the same protocol-to-class mapping as single, with PASSIVETCP and PASSIVETCPSR sharing
     * one batch class.
     */
    private Request batch(List<RequestNode> requestNodeList, Station station, ServerConfig.Proto proto) {
        switch (proto) {
            case MODBUS:
                return new BatchRequestBody(requestNodeList, station);
            case MODBUSTCP:
                return new BatchTcpRequestBody(requestNodeList, station);
            case RTU:
                return new BatchRtuRequest(requestNodeList, station);
            case PASSIVETCP:
            case PASSIVETCPSR:
                return new BatchPassiveTcpRequest(requestNodeList, station);
            default:
                throw new RuntimeException("未知的协议类型: " + proto);
        }
    }


}
