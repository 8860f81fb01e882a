package com.lordara.eboxjava.mapper;

import com.lordara.eboxjava.entity.DataType;
import com.lordara.eboxjava.entity.RequestNode;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Node tables live in ebox_config only: the mapper's @DataSource routes there.
 */
@SpringBootTest
class ModbusNodeMapperTest {

    @Autowired
    private ModbusNodeMapper modbusNodeMapper;

    @Test
    void listRReadsTheShippedNodeTableInAddressOrder() {
        List<RequestNode> nodes = modbusNodeMapper.listR("node_demo");
        assertEquals(Arrays.asList("Ua", "Ub", "Uc", "P"), nodes.stream().map(RequestNode::getNode).collect(Collectors.toList()));
        RequestNode p = nodes.get(3);
        assertEquals(DataType.INT, p.getType());
        assertEquals("0010", p.getStartHex());
        assertEquals(2, p.getDataLen());
        assertEquals("总有功功率", p.getDesc());
        assertEquals(null, p.getGroups());
    }
}
