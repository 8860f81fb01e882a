/*
 * Sends PACE requests over a NettyClient and pairs each one with a future kept in a
 * RequestHistory. The constructor links the client back to this server and connects it before
 * initialising the history, so the server is ready to send as soon as it is built. Any request
 * that is not a PACERequest is rejected.
 */
package com.lordara.eboxjava.pace;

import com.lordara.eboxjava.entity.ServerConfig;
import com.lordara.eboxjava.modbus.Transmitter;
import com.lordara.eboxjava.proto.NettyClient;
import com.lordara.eboxjava.proto.PassiveListener;
import com.lordara.eboxjava.proto.Request;
import com.lordara.eboxjava.proto.Response;
import com.lordara.eboxjava.proto.Server;

import lombok.Data;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

/**
 * PACE协议服务器
 */
@Data
public class PACEServer implements Server {
    // 服务器配置
    private ServerConfig serverConfig;
    private NettyClient client;
    private RequestHistory requestHistory = new RequestHistory();

    public PACEServer(ServerConfig serverConfig) {
        this.serverConfig = serverConfig;
        this.client = new NettyClient(serverConfig);
        // The client gets its reference to this server before connect() is called, so the server
        // is already set while the connection is being made.
        this.client.setServer(this);
        this.client.connect();
        requestHistory.init();
    }

    @Override
    public Future<Response> request(Request request) {
        // 仅支持 PACE 请求
        if (request instanceof PACERequest) {
            PACERequest paceRequest = (PACERequest) request;
            // The request is written before its future is created and recorded. The returned
            // future is never completed here; it is only stored with the request in
            // requestHistory.
            client.write(paceRequest);
            CompletableFuture<Response> future = new CompletableFuture<>();
            requestHistory.add(paceRequest, future);
            return future;
        } else {
            // A non-PACE request, including null (instanceof is false), fails at once with an
            // unchecked exception rather than a failed future.
            throw new RuntimeException("不是 PACE 请求");
        }
    }

    public String getServerName() {
        return serverConfig.getName();
    }

    public String getIp() {
        return serverConfig.getIp();
    }

    @Override
    public ServerConfig getServerConfig() {
        return serverConfig;
    }

    public PassiveListener setPassiveListener(Transmitter transmitter, List<Request> req) {
        return null;
    }

    public PassiveListener getPassiveListener() {
        return null;
    }

    @Override
    public Future<Response> customRequest(Request request) throws IOException {
        return null;
    }
}
