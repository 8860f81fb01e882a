/*
 * Turns a station's status bit string into a map keyed by loop address plus pin name. The Io rows
 * stored for that server and station choose each bit by its index.
 */
package com.lordara.eboxjava.modbus;

import com.lordara.eboxjava.entity.Io;
import com.lordara.eboxjava.entity.ModbusServer;
import com.lordara.eboxjava.entity.Station;
import com.lordara.eboxjava.service.IoService;
import lombok.extern.slf4j.Slf4j;

import java.util.List;

import org.springframework.stereotype.Component;

/**
 * Io解析操作
 */
@Slf4j
@Component
public class IoResolveProcess {

    private IoService ioService;

    public IoResolveProcess(IoService ioService) {
        this.ioService = ioService;
    }

    /**
     * 解析Io, Io只有bin位数据, 因此可使用Io与ModbusNode不同的解析方式
     */
    public IoResponse resolve(Station station, ModbusService modbusService, String bin) {

        ModbusServer modbusServer = modbusService.getModbusServer();

        List<Io> ioList = ioService.listByServerStationName(modbusServer.getName(), station.getStationId());
        log.info("IO, {}, {}, bin: {}", modbusServer.getName(), station.getLoopUrl(), bin);
        // Splits into one-character strings, so strings[i] is the i-th bit character; for example
        // "0110" gives ["0","1","1","0"].
        String[] strings = bin.split("");
        IoResponse temp = new IoResponse();
        ioList.forEach(io -> {
            // A statusIndex past the end of the string throws ArrayIndexOutOfBoundsException. Io
            // rows that produce the same loopUrl+node key overwrite each other, and the last one
            // wins.
            temp.put(io.getLoopUrl() + io.getNode(), strings[io.getStatusIndex()]);
        });
        return temp;
    }
}
