/*
 * Checks, within a Spring context, the values published over MQTT for stations polled over RTU and
 * PACE and for passive stations. Before each test, Bootstrap is started if ModbusInfoManager holds
 * no service map or an empty one, so a later test reuses the polling an earlier one started. Each
 * test waits through MqttProbe for the listed node topics under one loop and compares the payload
 * strings.
 */
package com.lordara.eboxjava.proto;

import com.lordara.eboxjava.MqttProbe;
import com.lordara.eboxjava.modbus.Bootstrap;
import com.lordara.eboxjava.modbus.ModbusInfoManager;

import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * RTU, PACE and the passive protocols against their stand-ins (stubs/rtu_slave.py,
 * stubs/pace_device.py, stubs/passive_device.py, started by .ci/run): values as the MQTT publisher
 * sends them.
 */
@SpringBootTest
class ProtocolPollingTest {

    @Autowired
    private Bootstrap bootstrap;

    @Autowired
    private ModbusInfoManager infoManager;

    @BeforeEach
    void start() {
        // Both a null and an empty map start polling; a non-empty map means it is already running.
        if (infoManager.getModbusServiceMap() == null || infoManager.getModbusServiceMap().isEmpty()) {
            bootstrap.start();
        }
    }

    /**
     * Builds one topic per node under the loop prefix, waits for all of them, and rekeys the
     * result by node name.
     */
    private static Map<String, String> values(String loop, String... nodes) throws Exception {
        String prefix = "LordaRa/demo/" + loop + "/";
        String[] topics = new String[nodes.length];
        for (int i = 0; i < nodes.length; i++) {
            topics[i] = prefix + nodes[i];
        }
        // The probe covers the whole loop with the # wildcard and is closed by try-with-resources.
        try (MqttProbe probe = new MqttProbe(prefix + "#")) {
            Map<String, String> all = probe.await(20, topics);
            Map<String, String> byNode = new java.util.HashMap<>();
            // Strips the prefix, so "LordaRa/demo/R1/L1/Ua" becomes "Ua".
            all.forEach((topic, value) -> byNode.put(topic.substring(prefix.length()), value));
            return byNode;
        }
    }

    @Test
    void rtuStationValuesArriveDecoded() throws Exception {
        // Values are compared as the text of each MQTT payload, so "1000.0" and "1000" would not
        // match.
        Map<String, String> v = values("R1/L1", "Ua", "Ia", "P", "F", "PF", "E");
        assertEquals("220.5", v.get("Ua"));
        assertEquals("12.34", v.get("Ia"));
        assertEquals("1000.0", v.get("P"));
        assertEquals("50.0", v.get("F"));
        assertEquals("0.75", v.get("PF"));
        assertEquals("70000.0", v.get("E"));
    }

    @Test
    void paceStationValuesArriveDecoded() throws Exception {
        Map<String, String> v = values("P1/L1", "Ua", "Ub", "Ia", "T", "E");
        assertEquals("220.5", v.get("Ua"));
        assertEquals("221.0", v.get("Ub"));
        assertEquals("-1.5", v.get("Ia"));
        assertEquals("25.5", v.get("T"));
        assertEquals("12345.6", v.get("E"));
    }

    @Test
    void passiveStationValuesArriveAsTheDevicePushesThem() throws Exception {
        // Passive stations are not polled; these values come from the frames the device pushes.
        Map<String, String> v = values("T1/L1", "U", "I", "Energy", "Temp");
        assertEquals("230.4", v.get("U"));
        assertEquals("12.34", v.get("I"));
        assertEquals("1234.56", v.get("Energy"));
        assertEquals("25.5", v.get("Temp"));
    }

    @Test
    void passiveSingleRequestStationValuesArrive() throws Exception {
        // The T2 loop is read through the single-request listener path.
        Map<String, String> v = values("T2/L1", "U", "I", "Count");
        assertEquals("220.5", v.get("U"));
        assertEquals("5.67", v.get("I"));
        assertEquals("70000.0", v.get("Count"));
    }
}
