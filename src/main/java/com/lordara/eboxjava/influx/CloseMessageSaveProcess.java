/*
 * A MessageSaveProcess that drops every reading. Spring creates it only when local.message.enable
 * is false, so callers can send without any storage behind them.
 */
package com.lordara.eboxjava.influx;

import com.lordara.eboxjava.entity.RequestNode;
import com.lordara.eboxjava.entity.Station;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

/**
 * 不保存到influxdb
 */
@Component
@ConditionalOnProperty(name = "local.message.enable", havingValue = "false")
public class CloseMessageSaveProcess implements MessageSaveProcess {

    /**
     * Both overloads ignore all of their arguments.
     */
    @Override
    public void send(RequestNode node, Station station, Object obj) {

    }

    @Override
    public void send(String serverName, String loopUrl, String node, Object obj) {

    }
}
