/*
 * Wraps a Modbus reply from the digitalpetri library so it can be used as a project Response, and
 * hands back only the payload bytes for read replies. getData supports four reply types: read
 * coils, read discrete inputs, read holding registers and read input registers.
 */
package com.lordara.eboxjava.modbus.response;

import com.digitalpetri.modbus.responses.ReadCoilsResponse;
import com.digitalpetri.modbus.responses.ReadDiscreteInputsResponse;
import com.digitalpetri.modbus.responses.ReadHoldingRegistersResponse;
import com.digitalpetri.modbus.responses.ReadInputRegistersResponse;
import com.lordara.eboxjava.proto.Response;

import io.netty.buffer.ByteBuf;

/**
 * modbus tcp 响应数据
 */
public class ModbusResponse implements Response {

    private com.digitalpetri.modbus.responses.ModbusResponse modbusResponse;

    public ModbusResponse(com.digitalpetri.modbus.responses.ModbusResponse response) {
        this.modbusResponse = response;
    }

    @Override
    public ByteBuf getData() {

        // Any other reply type, such as a write acknowledgement, reaches the final branch and
        // throws a RuntimeException. Callers should only wrap replies to the four read requests.
        if(modbusResponse instanceof ReadCoilsResponse) {
            return ((ReadCoilsResponse) modbusResponse).getCoilStatus();
        }else if(modbusResponse instanceof ReadDiscreteInputsResponse) {
            return ((ReadDiscreteInputsResponse) modbusResponse).getInputStatus();
        }else if(modbusResponse instanceof ReadHoldingRegistersResponse) {
            return ((ReadHoldingRegistersResponse) modbusResponse).getRegisters();
        }else if(modbusResponse instanceof ReadInputRegistersResponse) {
            return ((ReadInputRegistersResponse) modbusResponse).getRegisters();
        }else {
            throw new RuntimeException("未知的 modbus 响应消息类型");
        }

    }
}
