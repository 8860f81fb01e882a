/*
 * Handles IO points. It looks up the station's IO status mappings by server name and station id.
 * It then turns the reply buffer into a bit string through IoResolveUtil and splits that string
 * into single characters, giving one value per mapping position.
 */
package com.lordara.eboxjava.modbus.data;

import com.lordara.eboxjava.entity.ServerConfig;
import com.lordara.eboxjava.entity.Station;
import com.lordara.eboxjava.entity.StatusMapping;
import com.lordara.eboxjava.modbus.IoResolveUtil;
import com.lordara.eboxjava.proto.Server;
import com.lordara.eboxjava.service.StatusMappingService;

import io.netty.buffer.ByteBuf;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * @description: IO点位的单独处理，需要进行bin的解析
 */
@Component
public class IoResolveProcess extends AbsDataProcess {

    private static final Logger log = LoggerFactory.getLogger(IoResolveProcess.class);

    public IoResolveProcess(StatusMappingService statusMappingService,
                            StatusResultMappingProcess statusResultMappingProcess) {
        super(statusMappingService, statusResultMappingProcess);
    }

    @Override
    public List<StatusMapping> getMappingList(Station station, Server server, ByteBuf byteBuf){
        ServerConfig serverConfig = server.getServerConfig();
        return statusMappingService.listByIoMapping(serverConfig.getName(), station.getStationId());
    }

    @Override
    public Object[] getValues(Station station, Server server, ByteBuf byteBuf){
        String bin = IoResolveUtil.ioBinStr(byteBuf);
        ServerConfig serverConfig = server.getServerConfig();
        // Each call logs the server name, loop URL and bit string at info level.
        log.info("IO, {}, {}, bin: {}",serverConfig.getName(), station.getLoopUrl(), bin);
        // Splitting with an empty pattern yields one string per character, so "1010" becomes four
        // values: "1", "0", "1", "0".
        return bin.split("");
    }


}
