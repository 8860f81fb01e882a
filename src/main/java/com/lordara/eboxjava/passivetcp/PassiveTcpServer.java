/*
 * Exposes a passive TCP connection through the Server interface. A TcpListener reads the socket
 * input stream inherited from PassiveTcpService. setPassiveListener gives that listener this
 * server, the request list and the transmitter, then returns it for the caller to use.
 */
package com.lordara.eboxjava.passivetcp;

import com.lordara.eboxjava.entity.ServerConfig;
import com.lordara.eboxjava.modbus.Transmitter;
import com.lordara.eboxjava.passivetcp.listener.TcpListener;
import com.lordara.eboxjava.proto.PassiveListener;
import com.lordara.eboxjava.proto.Request;
import com.lordara.eboxjava.proto.Response;
import com.lordara.eboxjava.proto.Server;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.Future;

public class PassiveTcpServer extends PassiveTcpService implements Server {
    /**
     * Field initialisers run only after super(serverConfig) returns, so the listener is built on
     * whatever socket the parent constructor left in place.
     */
    private PassiveListener passiveListener = new TcpListener(this.socket.getInputStream());

    public PassiveTcpServer(ServerConfig serverConfig) throws IOException {
        super(serverConfig);
    }

    @Override
    public Future<Response> request(Request request) throws IOException {
        return null;
    }

    public String getServerName() {
        return this.serverConfig.getName();
    }

    public String getIp() {
        return this.serverConfig.getIp();
    }

    public ServerConfig getServerConfig() {
        return this.serverConfig;
    }

    /**
     * Returns the same listener instance on every call, overwriting its server, request list and
     * transmitter each time.
     */
    public PassiveListener setPassiveListener(Transmitter transmitter, List<Request> req) {
        this.passiveListener.setServer(this);
        this.passiveListener.setRequest(req);
        this.passiveListener.setTransmitter(transmitter);
        return this.passiveListener;
    }

    public PassiveListener getPassiveListener() {
        return this.passiveListener;
    }

    public Future<Response> customRequest(Request request) throws IOException {
        return null;
    }
}
