/*
 * Exposes a passive TCP connection through the Server interface using a TcpSingleRequestListener
 * on the socket input stream inherited from PassiveTcpService. setPassiveListener fills that
 * listener with this server, the request list and the transmitter, then returns it to the caller.
 */
package com.lordara.eboxjava.passivetcp;

import com.lordara.eboxjava.entity.ServerConfig;
import com.lordara.eboxjava.modbus.Transmitter;
import com.lordara.eboxjava.passivetcp.listener.TcpSingleRequestListener;
import com.lordara.eboxjava.proto.PassiveListener;
import com.lordara.eboxjava.proto.Request;
import com.lordara.eboxjava.proto.Response;
import com.lordara.eboxjava.proto.Server;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.Future;

public class PassiveTcpSingleRequestServer extends PassiveTcpService implements Server {
    /**
     * Java runs this initialiser after super(serverConfig) has returned, so the listener reads
     * from the socket the parent constructor set up.
     */
    private PassiveListener passiveListener = new TcpSingleRequestListener(this.socket.getInputStream());

    public PassiveTcpSingleRequestServer(ServerConfig serverConfig) throws IOException {
        super(serverConfig);
    }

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
     * Each call reconfigures and returns the single listener created at construction; a later call
     * replaces the earlier server, requests and transmitter.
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
