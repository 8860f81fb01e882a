/*
 * Declares what every server type offers: sending a request for a future response, a custom
 * request, name, IP and configuration lookups, and attaching or reading a passive listener given a
 * transmitter and a request list.
 */
package com.lordara.eboxjava.proto;

import com.lordara.eboxjava.entity.ServerConfig;
import com.lordara.eboxjava.modbus.Transmitter;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.Future;

/**
 * 不管是主动还是被动请求，都实现这个接口
 */
public interface Server {
    Future<Response> request(Request request) throws IOException;

    String getServerName();

    String getIp();

    ServerConfig getServerConfig();

    PassiveListener setPassiveListener(Transmitter transmitter, List<Request> req);

    PassiveListener getPassiveListener();

    Future<Response> customRequest(Request request) throws IOException;
}
