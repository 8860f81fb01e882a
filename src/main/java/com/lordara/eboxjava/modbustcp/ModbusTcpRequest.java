/*
 * A Lombok-generated bean that holds the parameters of one Modbus TCP read request as strings.
 * nodeList starts as an empty list, so it is not null until a setter replaces it.
 */
package com.lordara.eboxjava.modbustcp;

import com.lordara.eboxjava.entity.RequestNode;
import com.lordara.eboxjava.proto.Request;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 *  modbus tcp 协议下的数据流
 */
@Data
public class ModbusTcpRequest implements Request {
    private String stationId;
    private String functionCode;
    private String startHex;
    private String dataLength;
    private List<RequestNode> nodeList = new ArrayList<>();
}
