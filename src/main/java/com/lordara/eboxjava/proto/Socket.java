package com.lordara.eboxjava.proto;

import com.lordara.eboxjava.entity.ServerConfig;
import com.lordara.eboxjava.rtu.RtuSocket;

import java.io.IOException;

/**
 * 到设备 ip:serverPort 的 TCP 客户端, 与 RtuSocket 共用同一实现
 */
public class Socket extends RtuSocket {
    public Socket(ServerConfig serverConfig) throws IOException {
        super(serverConfig);
    }
}
