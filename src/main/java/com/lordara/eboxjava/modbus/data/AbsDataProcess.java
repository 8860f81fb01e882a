/*
 * Turns one raw device reply into a MappingResponse. Subclasses choose which StatusMapping rows
 * apply to a station and how the ByteBuf becomes an array of values, and the shared
 * StatusResultMappingProcess pairs the two.
 */
package com.lordara.eboxjava.modbus.data;

import com.lordara.eboxjava.entity.RequestNode;
import com.lordara.eboxjava.entity.Station;
import com.lordara.eboxjava.entity.StatusMapping;
import com.lordara.eboxjava.proto.Server;
import com.lordara.eboxjava.service.StatusMappingService;

import io.netty.buffer.ByteBuf;

import java.util.List;

public abstract class  AbsDataProcess {

    protected StatusMappingService statusMappingService;

    protected StatusResultMappingProcess statusResultMappingProcess;

    public AbsDataProcess(StatusMappingService statusMappingService, StatusResultMappingProcess statusResultMappingProcess) {
        this.statusMappingService = statusMappingService;
        this.statusResultMappingProcess = statusResultMappingProcess;
    }

    /**
     * The mapping list is built before the values are decoded, and both calls get the same buffer,
     * so a subclass that reads from the buffer in getMappingList changes what getValues sees.
     */
    public MappingResponse resolve(Station station, Server server, ByteBuf byteBuf, RequestNode requestNode) {
        return statusResultMappingProcess.resolve(getMappingList(station, server, byteBuf), getValues(station, server, byteBuf));
    }


    public abstract List<StatusMapping> getMappingList(Station station, Server server, ByteBuf byteBuf);

    public abstract Object[] getValues(Station station, Server server, ByteBuf byteBuf);
}
