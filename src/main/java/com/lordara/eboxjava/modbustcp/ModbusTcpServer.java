/*
 * Sends Modbus TCP requests through a Netty client and returns futures that the request history
 * completes. The constructor creates the client, gives it this server, connects, and then starts
 * the history's timeout sweep. A returned future completes with the matching ModbusTcpResponse, or
 * fails once the configured timeout passes. Only ModbusTcpRequestBody requests are accepted;
 * passive listening and custom requests return null here.
 */
package com.lordara.eboxjava.modbustcp;

import com.lordara.eboxjava.entity.ServerConfig;
import com.lordara.eboxjava.modbus.Transmitter;
import com.lordara.eboxjava.modbustcp.request.ModbusTcpRequestBody;
import com.lordara.eboxjava.proto.ModbusTcpNettyClient;
import com.lordara.eboxjava.proto.PassiveListener;
import com.lordara.eboxjava.proto.Request;
import com.lordara.eboxjava.proto.Response;
import com.lordara.eboxjava.proto.Server;
import com.lordara.eboxjava.sse.controller.SseController;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

import lombok.Data;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lombok generates the getters, such as getRequestHistory, that the response handler calls.
 */
@Data
public class ModbusTcpServer implements Server {

    private static final Logger log = LoggerFactory.getLogger(ModbusTcpServer.class);

    private ServerConfig serverConfig;

    private ModbusTcpNettyClient client;

    /**
     * Created with the server, so the Spring context must be available before any ModbusTcpServer
     * is built.
     */
    private ModbusTcpRequestHistory requestHistory = new ModbusTcpRequestHistory();

    public ModbusTcpServer(ServerConfig serverConfig, SseController sseController){
        this.serverConfig = serverConfig;
        this.client = new ModbusTcpNettyClient(serverConfig, sseController);
        this.client.setServer(this);
        this.client.connect();
        this.requestHistory.init();
    }

    @Override
    public Future<Response> request(Request request) {
        if (request instanceof ModbusTcpRequestBody) {
            ModbusTcpRequestBody modbusTcpRequest = (ModbusTcpRequestBody) request;
            // The frame is handed to the client first; the future is then recorded in the history,
            // where it is matched by transaction id, unit id and function code.
            client.write(modbusTcpRequest);
            CompletableFuture<Response> future = new CompletableFuture<Response>();
            requestHistory.add(modbusTcpRequest, future);
            return future;
        }else {
            // Any other Request type gets an unchecked exception instead of a future.
            throw new RuntimeException("不是 ModbusTcp 请求");
        }
    }

    @Override
    public String getServerName() {
        return serverConfig.getName();
    }

    @Override
    public String getIp() {
        return serverConfig.getIp();
    }

    @Override
    public ServerConfig getServerConfig() {
        return serverConfig;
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
