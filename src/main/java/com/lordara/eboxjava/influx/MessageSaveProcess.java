package com.lordara.eboxjava.influx;

import com.lordara.eboxjava.entity.RequestNode;
import com.lordara.eboxjava.entity.Station;

/**
 * The two implementations are switched by local.message.enable being true or false.
 */
public interface MessageSaveProcess {

    void send(RequestNode node, Station station, Object obj);

    /**
     * 发送消息
     *
     * @param obj 消息内容 Object类型
     */
    void send(String serverName, String loopUrl, String node, Object obj);

}
