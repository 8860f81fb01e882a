package com.lordara.eboxjava.modbus.request;

import com.lordara.eboxjava.entity.ModbusNode;
import com.lordara.eboxjava.entity.Station;
import com.lordara.eboxjava.entity.SystemConfig;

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

    public List<ModbusRequestBody> createRequestList(List<ModbusNode> modbusNodeList, Station station) {
        List<ModbusRequestBody> res = new ArrayList<>();
        // Must be a positive number. Zero or null makes the grouping below throw.
        Integer groupSize = systemConfig.getGroupSize();

        /*
               先不进行分组，没有组的一个点位一个请求
         */
        List<ModbusNode> noGroup = modbusNodeList.stream()
                .filter(n -> n.getGroups() == null).collect(Collectors.toList());
        // Nodes without a group are never batched. Each one gets its own request.
        for (ModbusNode modbusNode : noGroup) {
            res.add(new RequestBody(modbusNode, station));
        }

        // Group order follows the map and is not guaranteed. Nodes within a group keep input
        // order, which BatchRequestBody relies on.
        Map<Integer, List<ModbusNode>> groups = modbusNodeList.stream()
                .filter(e -> e.getGroups() != null)
                .collect(Collectors.groupingBy(ModbusNode::getGroups));

        groups.forEach((k, list) -> {
            int listSize = list.size();
            // Example: 7 nodes with groupSize 3 give ceil(7/3) = 3 chunks: [0,3), [3,6) and [6,7).
            double size = Math.ceil(1.0 * listSize / groupSize);
            for (int i = 0; i < size; i++) {
                int toIndex = (i + 1) * groupSize;
                if (toIndex >= listSize) {
                    toIndex = listSize;
                }
                // subList is a view backed by the grouped list, not a copy.
                res.add(new BatchRequestBody(list.subList(i * groupSize, toIndex), station));
            }
        });
        // Single-node requests come first, then batched ones.
        return res;
    }


}
