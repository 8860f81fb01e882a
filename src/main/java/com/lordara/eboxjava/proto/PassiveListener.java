/*
 * Contract for a listener of data a device sends on its own: set the read delay, transmitter,
 * requests and server, then start it on a named thread and stop it.
 */
package com.lordara.eboxjava.proto;

import com.lordara.eboxjava.modbus.Transmitter;

import java.util.List;

/**
 * 被动接收设备主动上报数据的监听器
 */
public interface PassiveListener {
    int getReadDelay();

    void setReadDelay(int readDelay);

    void start(String threadName);

    void stop();

    void setTransmitter(Transmitter transmitter);

    void setRequest(List<Request> req);

    void setServer(Server server);
}
