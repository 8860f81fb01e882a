/*
 * Exposes an RTU link through the Server interface. request answers synchronously by reading
 * holding registers with the inherited readHoldingRegisters. The name, IP and config getters all
 * read the serverConfig field handed to the superclass constructor. The passive-listener methods
 * and customRequest return null.
 */
package com.lordara.eboxjava.rtu;

import com.lordara.eboxjava.entity.ServerConfig;
import com.lordara.eboxjava.modbus.Transmitter;
import com.lordara.eboxjava.proto.PassiveListener;
import com.lordara.eboxjava.proto.Request;
import com.lordara.eboxjava.proto.Response;
import com.lordara.eboxjava.proto.Server;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RtuServer extends RtuService implements Server {

    private static final Logger log = LoggerFactory.getLogger(RtuServer.class);

    /**
     * 构造服务端rtu
     */
    public RtuServer(ServerConfig serverConfig) throws IOException {
        super(serverConfig);
    }

    /**
     * 主动询问
     */
    @Override
    public Future<Response> request(Request request) throws IOException {
        // The register read runs on the calling thread, so the future below is already completed
        // when request returns, and get() on it never waits.
        Response response = readHoldingRegisters(request);
        CompletableFuture<Response> future = new CompletableFuture<>();
        future.complete(response);
        return future;
    }

    /**
     * 获取服务端名称
     */
    @Override
    public String getServerName() {
        return serverConfig.getName();
    }

    /**
     * 获取服务端ip
     */
    @Override
    public String getIp() {
        return serverConfig.getIp();
    }

    /**
     * 获取服务端信息
     */
    @Override
    public ServerConfig getServerConfig() {
        return this.serverConfig;
    }

    @Override
    public PassiveListener setPassiveListener(Transmitter transmitter, List<Request> req) {
        return null;
    }

    @Override
    public PassiveListener getPassiveListener() {
        return null;
    }

    @Override
    public Future<Response> customRequest(Request request) throws IOException {
        return null;
    }
}
