/*
 * Process-wide singleton mapping Netty channel ids to their Server. It is backed by a
 * ConcurrentHashMap, so handlers on different threads can register and look up servers. getServer
 * returns null for an id that was never registered.
 */
package com.lordara.eboxjava.pace;

import com.lordara.eboxjava.proto.Server;

import io.netty.channel.ChannelId;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ServerManager {
    private Map<ChannelId, Server> serverMap = new ConcurrentHashMap<>();

    /**
     * @Description : 单例
     */
    private ServerManager() {
    }

    public void put(ChannelId id, Server server) {
        this.serverMap.put(id, server);
    }

    public Server getServer(ChannelId id) {
        return this.serverMap.get(id);
    }

    private static final ServerManager SERVER_MANAGER = new ServerManager();

    public static ServerManager getInstance() {
        return SERVER_MANAGER;
    }
}
