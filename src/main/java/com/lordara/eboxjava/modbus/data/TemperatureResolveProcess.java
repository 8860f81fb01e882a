/*
 * Handles temperature points. Its mappings are the station's temperature mapping list, looked up
 * by server name and station id. Its values are whatever ByteUtil.getShorts decodes from the reply
 * buffer, which the shared resolve step then pairs with those mappings.
 */
package com.lordara.eboxjava.modbus.data;

import com.lordara.eboxjava.entity.ServerConfig;
import com.lordara.eboxjava.entity.Station;
import com.lordara.eboxjava.entity.StatusMapping;
import com.lordara.eboxjava.proto.Server;
import com.lordara.eboxjava.service.StatusMappingService;
import com.lordara.eboxjava.util.ByteUtil;

import io.netty.buffer.ByteBuf;

import java.util.List;

import org.springframework.stereotype.Component;

/**
 * @description: 温度点位单独处理
 */
@Component
public class TemperatureResolveProcess extends AbsDataProcess {

    public TemperatureResolveProcess(StatusMappingService statusMappingService, StatusResultMappingProcess statusResultMappingProcess) {
        super(statusMappingService, statusResultMappingProcess);
    }

    @Override
    public List<StatusMapping> getMappingList(Station station, Server server, ByteBuf byteBuf) {
        ServerConfig serverConfig = server.getServerConfig();
        return statusMappingService.listByTemperatureMapping(serverConfig.getName(), station.getStationId());
    }

    @Override
    public Object[] getValues(Station station, Server server, ByteBuf byteBuf) {
        // The decoded array is returned as it is, with no scaling or logging on this path.
        return ByteUtil.getShorts(byteBuf);
    }
}
