/*
 * Builds the request list for one station. Each node with no group becomes its own RequestBody.
 * Grouped nodes are bucketed by group number and cut into chunks no larger than the configured
 * group size, and each chunk becomes one BatchRequestBody.
 */
package com.lordara.eboxjava.modbus;

import com.lordara.eboxjava.entity.ModbusNode;
import com.lordara.eboxjava.entity.Station;
import com.lordara.eboxjava.entity.SystemConfig;
import lombok.Data;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

/**
 * 请求构造类
 */
@Data
@Component
public class RequestBodyFactory {

    private SystemConfig systemConfig;

    public RequestBodyFactory(SystemConfig systemConfig) {
        this.systemConfig = systemConfig;
    }

    /**
     * 根据组号拼接组, 转化成请求request并返回
     */
    public List<ModbusRequestBody> createRequestList(List<ModbusNode> modbusNodeList, Station station) {
        List<ModbusRequestBody> res = new ArrayList<>();
        Integer groupSize = systemConfig.getGroupSize();
        // 未分组的node
        List<ModbusNode> noGroup = modbusNodeList.stream()
                .filter(n -> n.getGroups() == null)
                .collect(Collectors.toList());
        for (ModbusNode modbusNode : noGroup) {
            res.add(new RequestBody(modbusNode, station));
        }
        // 分组的node
        Map<Integer, List<ModbusNode>> groups = modbusNodeList.stream()
                .filter(e -> e.getGroups() != null)
                .collect(Collectors.groupingBy(ModbusNode::getGroups));
        groups.forEach((k, list) -> {
            int listSize = list.size();
            // Number of chunks: 5 nodes with groupSize 2 gives ceil(2.5) = 3. groupSize must be
            // positive.
            double size = Math.ceil(1.0 * listSize / groupSize);
            for (int i = 0; i < size; i++) {
                // 若切点溢出, 取到列表末尾
                int toIndex = (i + 1) * groupSize;
                if (toIndex >= listSize) {
                    toIndex = listSize;
                }
                // For that example the chunks are [0,2), [2,4) and [4,5). Each chunk is a subList
                // view of the group list and keeps input order, while the groups themselves come
                // out in HashMap order.
                res.add(new BatchRequestBody(list.subList(i * groupSize, toIndex), station));
            }
        });
        return res;
    }
}
