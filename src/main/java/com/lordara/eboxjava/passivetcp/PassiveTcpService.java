/*
 * Pairs a ServerConfig with a Socket built from it at construction. Both are exposed through
 * getters, and Lombok @Data adds setters for replacing either field later.
 */
package com.lordara.eboxjava.passivetcp;

import com.lordara.eboxjava.entity.ServerConfig;
import com.lordara.eboxjava.proto.Socket;
import lombok.Data;

import java.io.IOException;

@Data
public class PassiveTcpService {
    protected ServerConfig serverConfig;
    protected Socket socket;


    public PassiveTcpService(ServerConfig serverConfig) throws IOException {
        this.serverConfig = serverConfig;
        // Any IOException from building the Socket propagates, so no service object exists without
        // a socket.
        this.socket = new Socket(serverConfig);
    }

    public ServerConfig getServerConfig() {
        return serverConfig;
    }

    public Socket getSocket() {
        return socket;
    }
}
