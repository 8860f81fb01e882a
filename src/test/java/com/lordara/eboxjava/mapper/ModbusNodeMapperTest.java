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
        assertEquals(Arrays.asList("Ua", "Ub", "P", "Q", "F", "PF", "Sw", "Code", "Bits", "T", "DI"),
                nodes.stream().map(RequestNode::getNode).collect(Collectors.toList()));
        RequestNode p = nodes.get(2);
        assertEquals(DataType.INT, p.getType());
        assertEquals("0002", p.getStartHex());
        assertEquals(2, p.getDataLen());
        assertEquals(0.01, p.getCoefficient());
        assertEquals("有功功率", p.getDesc());
        assertEquals(1, p.getGroups());
        assertEquals("fahrenheit", nodes.get(9).getScriptFunc());
    }
}
