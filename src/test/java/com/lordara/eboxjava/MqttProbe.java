package com.lordara.eboxjava;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

/**
 * Test helper: collects the newest value of each topic published under a filter on the local
 * Mosquitto, leaving retained (older) messages out.
 */
public class MqttProbe implements AutoCloseable {

    private final MqttClient client;
    private final Map<String, String> values = new ConcurrentHashMap<>();

    public MqttProbe(String topicFilter) throws MqttException {
        client = new MqttClient("tcp://127.0.0.1:1883", "test-" + UUID.randomUUID(), new MemoryPersistence());
        client.connect();
        client.subscribe(topicFilter, (topic, message) -> {
            if (!message.isRetained()) {
                values.put(topic, new String(message.getPayload()));
            }
        });
    }

    /**
     * Waits up to the given seconds until every topic has a value, then returns all values.
     */
    public Map<String, String> await(int seconds, String... topics) throws InterruptedException {
        for (int i = 0; i < seconds * 10; i++) {
            boolean all = true;
            for (String topic : topics) {
                all &= values.containsKey(topic);
            }
            if (all) {
                break;
            }
            Thread.sleep(100);
        }
        return values;
    }

    @Override
    public void close() throws MqttException {
        client.disconnect();
        client.close();
    }
}
