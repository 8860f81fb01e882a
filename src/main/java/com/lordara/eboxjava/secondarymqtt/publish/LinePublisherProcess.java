/*
 * Publishes values over MQTT v5 under topics built from the configured project name, the station's
 * server name, its loop URL and a node key. The typed send picks a path by payload: a script
 * object or MappingResponse fans out into one message per entry, and anything else goes out as a
 * single message. Every message is sent with QoS 0 and the retained flag set. Publish failures are
 * logged, not thrown.
 */
package com.lordara.eboxjava.secondarymqtt.publish;

import com.lordara.eboxjava.entity.RequestNode;
import com.lordara.eboxjava.entity.Station;
import com.lordara.eboxjava.entity.SystemConfig;
import com.lordara.eboxjava.modbus.data.MappingResponse;
import com.lordara.eboxjava.secondarymqtt.LineMqttContext;

import org.openjdk.nashorn.api.scripting.ScriptObjectMirror;

import org.eclipse.paho.mqttv5.client.MqttClient;
import org.eclipse.paho.mqttv5.common.MqttException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * @description: 消息推送处理类
 **/
@Component
public class LinePublisherProcess {

    private static final Logger log = LoggerFactory.getLogger(LinePublisherProcess.class);

    private MqttClient mqttClient;

    private SystemConfig systemConfig;

    private LineMqttContext mqttContext;

    public LinePublisherProcess(SystemConfig systemConfig,
                                @Qualifier("lineMqttClient") MqttClient mqttClient) {
        this.systemConfig = systemConfig;
        this.mqttClient = mqttClient;
    }

    public void send(RequestNode node, Station station, Object obj) {
        String serverName = station.getServerName();
        String loopUrl = station.getLoopUrl();
        // Each key of the script object is used as its own node, so the request node is not used
        // on this path.
        if (obj instanceof ScriptObjectMirror) {
            ((ScriptObjectMirror) obj).forEach((key, value) ->
                    send(createTopic(serverName, loopUrl, key),
                            value.toString().getBytes(),
                            0,
                            true)
            );
            return;
        }
        if (obj instanceof MappingResponse) {
            // Mapping entries are published without the station's loop URL.
            sendMappingStatus((MappingResponse) obj,serverName);
            return;
        }
        String topic = createTopic(serverName, loopUrl, node.getNode());
        // Bodies come from toString().getBytes(), which encodes with the platform default charset.
        send(topic,obj.toString().getBytes(),0,true);
    }

    /**
     * Publishes obj's toString under the given node directly, without the payload-type dispatch of
     * the other send.
     */
    public void send(String serverName, String loopUrl, String node, Object obj) {
        String topic = createTopic(serverName, loopUrl, node);
        send(topic,obj.toString().getBytes(),0,true);
    }

    /**
     * Passing an empty loop lets createTopic collapse it away, giving topics of the form
     * LordaRa/project/server/PUBLISH/key.
     */
    public void sendMappingStatus(MappingResponse mappingResponse,String serverName) {
        mappingResponse.forEach((key, value) -> {
            String topic = createTopic(serverName, "", key);
            send(topic,value.toString().getBytes(),0,true);
        });
    }

    private String createTopic(String serverName, String loop, String node) {
        // Double slashes collapse to one, so an empty loop disappears: project "P", server "S",
        // loop "", node "n" gives "LordaRa/P/S/PUBLISH//n", which becomes "LordaRa/P/S/PUBLISH/n".
        // Slashes doubled inside the values collapse too.
        return String.format("LordaRa/%s/%s/PUBLISH/%s/%s", systemConfig.getProjectName(), serverName, loop, node).replaceAll("/{2,}", "/");
    }

    /**
     * MqttException is caught and logged, so callers carry on with no sign of whether the publish
     * succeeded.
     */
    public void send(String topic, byte[] body,int qos,boolean retained){
        try {
            mqttClient.publish(topic, body, qos, retained);
        } catch (MqttException e) {
            e.printStackTrace();
            log.error("消息推送失败！topic: {}, msg: {}",topic, new String(body));
        }
    }

}
