package com.lordara.eboxjava.modbus;

import com.lordara.eboxjava.MqttProbe;

import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Polls the seeded MODBUS and MODBUSTCP servers on the slave stand-in (stubs/modbus_slave.py with
 * stubs/modbus_slave.json, started by .ci/run) and reads the decoded values where the MQTT
 * publisher puts them.
 */
@SpringBootTest
class ModbusPollingTest {

    @Autowired
    private Bootstrap bootstrap;

    @Autowired
    private ModbusInfoManager infoManager;

    @BeforeEach
    void start() {
        if (infoManager.getModbusServiceMap() == null || infoManager.getModbusServiceMap().isEmpty()) {
            bootstrap.start();
        }
    }

    @Test
    void modbusStationValuesArriveDecoded() throws Exception {
        String p = "LordaRa/demo/M1/L1/";
        try (MqttProbe probe = new MqttProbe(p + "#")) {
            Map<String, String> v = probe.await(20, p + "Ua", p + "P", p + "Q", p + "F", p + "PF", p + "Sw", p + "Code", p + "Bits", p + "T");
            assertEquals("220.5", v.get(p + "Ua"));
            assertEquals("1000.0", v.get(p + "P"));
            assertEquals("100000.0", v.get(p + "Q"));
            assertEquals("50.0", v.get(p + "F"));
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
}
