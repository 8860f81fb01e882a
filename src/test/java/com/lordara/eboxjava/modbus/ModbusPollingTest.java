/*
 * Checks the full polling path against running services. Bootstrap is started only if no servers
 * are registered, after which the pollers read the seeded MODBUS and MODBUSTCP servers by
 * themselves. Two tests each subscribe over MQTT to one loop and compare the text published for
 * each node with the expected decoded, scaled value. The third test reads one loop value from a
 * RabbitMQ queue bound to the topic exchange, and from InfluxDB through an HTTP query.
 */
package com.lordara.eboxjava.modbus;

import com.lordara.eboxjava.MqttProbe;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.amqp.core.AmqpAdmin;
import org.springframework.amqp.core.Binding;
import org.springframework.amqp.core.Message;
import org.springframework.amqp.core.Queue;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Polls the seeded MODBUS and MODBUSTCP servers on the slave stand-in (stubs/modbus_slave.py with
 * stubs/modbus_slave.json, started by .ci/run) and reads the decoded values where the MQTT
 * publisher, InfluxDB and RabbitMQ get them.
 */
@SpringBootTest
class ModbusPollingTest {

    @Autowired
    private Bootstrap bootstrap;

    @Autowired
    private ModbusInfoManager infoManager;

    @Autowired
    private AmqpAdmin amqpAdmin;

    @Autowired
    private RabbitTemplate rabbitTemplate;

    /**
     * Base URL of the InfluxDB HTTP API; the query path is appended to it.
     */
    @Value("${influx.url}")
    private String influxUrl;

    @BeforeEach
    void start() {
        // Same start-once check as in the other Spring tests, so the servers are connected only
        // once for the shared context.
        if (infoManager.getModbusServiceMap() == null || infoManager.getModbusServiceMap().isEmpty()) {
            bootstrap.start();
        }
    }

    @Test
    void modbusStationValuesArriveDecoded() throws Exception {
        String p = "LordaRa/demo/M1/L1/";
        try (MqttProbe probe = new MqttProbe(p + "#")) {
            // await waits, up to its limit of 20, for every listed topic and returns the text
            // published on each.
            Map<String, String> v = probe.await(20, p + "Ua", p + "P", p + "Q", p + "F", p + "PF", p + "Sw", p + "Code", p + "Bits", p + "T");
            assertEquals("220.5", v.get(p + "Ua"));
            assertEquals("1000.0", v.get(p + "P"));
            assertEquals("100000.0", v.get(p + "Q"));
            assertEquals("50.0", v.get(p + "F"));
            // 0.949999988079071 is 0.95 stored as a 32-bit float and widened to double, so PF is
            // read as a float and printed without rounding back.
            assertEquals("0.949999988079071", v.get(p + "PF"));
            assertEquals("true", v.get(p + "Sw"));
            assertEquals("1234", v.get(p + "Code"));
            assertEquals("0000000000000101", v.get(p + "Bits"));
            assertEquals("77.0", v.get(p + "T"));
        }
    }

    @Test
    void modbusTcpStationValuesArriveDecoded() throws Exception {
        String p = "LordaRa/demo/M2/L1/";
        try (MqttProbe probe = new MqttProbe(p + "#")) {
            // Whole values are printed with ".0", while Code arrives as upper-case hex text.
            Map<String, String> v = probe.await(20, p + "Ua", p + "Ub", p + "P", p + "Q", p + "Sw", p + "Code", p + "T");
            assertEquals("230.0", v.get(p + "Ua"));
            assertEquals("231.0", v.get(p + "Ub"));
            assertEquals("1310.72", v.get(p + "P"));
            assertEquals("131072.0", v.get(p + "Q"));
            assertEquals("false", v.get(p + "Sw"));
            assertEquals("ABCD", v.get(p + "Code"));
            assertEquals("86.0", v.get(p + "T"));
        }
    }

    @Test
    void polledValuesAreKeptInInfluxDbAndSentToRabbitMq() throws Exception {
        // A broker-named queue bound to amq.topic with routing key LordaRa.demo.M1.L1.Ua, which is
        // the dotted form of the MQTT topic. receive waits up to 20000 ms.
        Queue queue = amqpAdmin.declareQueue();
        amqpAdmin.declareBinding(new Binding(queue.getName(), Binding.DestinationType.QUEUE, "amq.topic", "LordaRa.demo.M1.L1.Ua", null));
        Message message = rabbitTemplate.receive(queue.getName(), 20000);
        assertEquals("220.5", new String(message.getBody(), StandardCharsets.UTF_8));

        // database and measurement are the project's name, tags code = loop and node
        String query = "SELECT last(val) FROM demo WHERE code='M1/L1' AND node='Ua' AND time > now() - 15s";
        String stored = "";
        // Polls every 200 ms, up to 100 times (about 20 s in all), until the body contains 220.5.
        // The time > now() - 15s clause matches only a recent write.
        for (int i = 0; i < 100 && !stored.contains("220.5"); i++) {
            Thread.sleep(200);
            stored = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(influxUrl + "/query?db=demo&q="
                    + URLEncoder.encode(query, StandardCharsets.UTF_8))).build(), HttpResponse.BodyHandlers.ofString()).body();
        }
        // The response body is the failure message, so a failing run shows what InfluxDB returned.
        assertTrue(stored.contains("220.5"), stored);
    }
}
