/*
 * Publishes one JSON message to the local subscribe broker and checks that the Spring-started MQTT
 * pipeline republishes the mapped values per loop and stores them in InfluxDB. The test first
 * polls MqttClientManager until subscribe client 1 and publish client 2 are registered. It then
 * opens an MqttProbe on the output topics before publishing, collects the six republished values,
 * and finally polls InfluxDB until the Ua value shows up.
 */
package com.lordara.eboxjava.mqtt;

import com.lordara.eboxjava.MqttProbe;
import com.lordara.eboxjava.influx.InfluxDbClientsManager;

import java.util.Map;
import java.util.UUID;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.influxdb.dto.Query;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The seeded subscribe broker takes JSON on ingest/{loop}/data; the mapped values come out of the
 * push broker and land in the InfluxDB database of influx_db_config (both on this machine).
 */
@SpringBootTest
class MqttIngestTest {

    @Autowired
    private MqttClientManager manager;

    @Autowired
    private InfluxDbClientsManager influx;

    @Test
    void mappedValuesAreRepublishedPerLoopAndStored() throws Exception {
        // Waits at most 100 × 100 ms = 10 s and stops early once both keys are present; if they
        // never appear the test goes on anyway and fails later on the probe.
        for (int i = 0; i < 100 && !(manager.getSubscribeClients().containsKey(1) && manager.getPublishClients().containsKey(2)); i++) {
            Thread.sleep(100);
        }
        // A nanoTime-based loop code keeps each run's topics and Influx rows apart from those of
        // earlier runs.
        String loop = "T" + System.nanoTime();
        // The probe is opened before the message is sent, so a value republished quickly cannot
        // slip past it.
        try (MqttProbe probe = new MqttProbe("LordaRa/demo/#")) {
            MqttClient client = new MqttClient("tcp://127.0.0.1:1883", "test-" + UUID.randomUUID(), new MemoryPersistence());
            client.connect();
            // a message with every path of the seeded rules
            client.publish("ingest/" + loop + "/data", ("{\"meter\":{\"volt\":220.5,\"amp\":5.2,\"sw\":\"on\",\"freq\":50},"
                    + "\"temps\":[{\"ch\":\"t1\",\"v\":21.5}],\"lines\":[{\"line\":\"" + loop + "b\",\"name\":\"P\",\"val\":7}],"
                    + "\"feeders\":[{\"loop\":\"" + loop + "c\",\"kw\":12.5}]}").getBytes(), 0, false);
            client.disconnect();
            client.close();
            String p = "LordaRa/demo/" + loop;
            // The "b" and "c" topics come from the lines and feeders items, which carry their own
            // loop names (loop + "b", loop + "c").
            Map<String, String> v = probe.await(10, p + "/Ua", p + "/Ia", p + "/Sw", p + "/T1", p + "b/P", p + "c/P");
            assertEquals("220.5", v.get(p + "/Ua"));
            assertEquals("5.2", v.get(p + "/Ia"));
            assertEquals("1", v.get(p + "/Sw"));
            assertEquals("21.5", v.get(p + "/T1"));
            assertEquals("7", v.get(p + "b/P"));
            assertEquals("12.5", v.get(p + "c/P"));
            // The freq field must not come out under its own name.
            assertTrue(!v.containsKey(p + "/freq"));
        }
        String stored = "";
        // Polls at most 30 × 100 ms = 3 s; stored starts empty, so at least one query always runs.
        for (int i = 0; i < 30 && !stored.contains("220.5"); i++) {
            Thread.sleep(100);
            stored = influx.queryData(1L, new Query("SELECT val FROM demo WHERE code='" + loop + "' AND node='Ua'", "ingest"));
        }
        // The last query result is the failure message, so a miss shows what was actually stored.
        assertTrue(stored.contains("220.5"), stored);
    }
}
