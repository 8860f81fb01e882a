/*
 * One service per configured device: the constructor opens the socket and initialises the master,
 * so a constructed service is already connected. Connection or init failures surface as
 * IOException from the constructor.
 */
package com.lordara.eboxjava.rtu;

import com.lordara.eboxjava.entity.ServerConfig;
import com.lordara.eboxjava.proto.Request;
import com.lordara.eboxjava.proto.Response;

import java.io.IOException;

import lombok.Data;
import lombok.extern.slf4j.Slf4j;

/**
 * 一个串口服务，对应一个RTU
 */
@Data
@Slf4j
public class RtuService {

    protected ServerConfig serverConfig;
    protected RtuMaster master;
    protected RtuSocket socket;

    public RtuService(ServerConfig serverConfig) throws IOException {
        this.serverConfig = serverConfig;
        this.socket = new RtuSocket(serverConfig);
        this.master = new RtuMaster(socket);
        master.init();
    }

    /**
     * Passes any request unchanged to the master, so the result is null on timeout or for requests
     * that are not RtuRequestBody.
     */
    public Response readHoldingRegisters(Request request) throws IOException {
        return master.send(request);
    }

}
