/*
 * Runs DataResolve inside the Spring context against the seeded database. setUp starts Bootstrap
 * only if no Modbus servers are registered yet, then fetches server modbus-demo and station 1, and
 * unwraps the bean so that resolve can be called directly. The resolve helper wraps raw bytes in a
 * Netty buffer under a one-length node, and the decode tests compare the result for numeric,
 * word-swapped, text, script and IO types. The filter tests go through the proxied bean and its
 * loaded filter rules. The last test pushes a whole response through the batch resolve and watches
 * MQTT for what is published.
 */
package com.lordara.eboxjava.modbus;

import com.lordara.eboxjava.MqttProbe;
import com.lordara.eboxjava.entity.DataFiltering;
import com.lordara.eboxjava.entity.DataType;
import com.lordara.eboxjava.entity.RequestNode;
import com.lordara.eboxjava.entity.Station;
import com.lordara.eboxjava.modbus.data.MappingResponse;
import com.lordara.eboxjava.proto.Response;
import com.lordara.eboxjava.proto.Server;
import com.lordara.eboxjava.service.DataFilteringService;
import com.lordara.eboxjava.service.StationService;

import io.netty.buffer.Unpooled;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.util.AopTestUtils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The decode rules of DataResolve, the IO status mapping and the data filters.
 */
@SpringBootTest
class DataResolveTest {

    @Autowired
    private DataResolve dataResolve;

    @Autowired
    private Bootstrap bootstrap;

    @Autowired
    private ModbusInfoManager infoManager;

    @Autowired
    private StationService stationService;

    @Autowired
    private DataFilteringService dataFilteringService;

    /**
     * The object behind the dataResolve proxy, used for the single-node resolve calls. The filter
     * and batch tests use the proxied bean itself.
     */
    private DataResolve target;

    private Server server;

    private Station station;

    @BeforeEach
    void setUp() {
        // Starts the servers only when the map is null or empty. Spring reuses the test context
        // across tests, so later tests reuse the running servers.
        if (infoManager.getModbusServiceMap() == null || infoManager.getModbusServiceMap().isEmpty()) {
            bootstrap.start();
        }
        // the program calls the decode step from within DataResolve, not through its proxy
        target = AopTestUtils.getTargetObject(dataResolve);
        // The server and station give resolve the context it takes. Station 1 is read from the
        // database.
        server = infoManager.getOneService("modbus-demo");
        station = stationService.getById(1);
    }

    /**
     * Every test node has data length 1, so only the name, type and coefficient differ between
     * cases.
     */
    private static RequestNode node(String name, DataType type, double coefficient) {
        RequestNode node = new RequestNode();
        node.setNode(name);
        node.setType(type);
        node.setCoefficient(coefficient);
        node.setDataLen(1);
        return node;
    }

    /**
     * Takes the bytes as ints so that literals such as 0xFF need no cast at each call. The loop
     * keeps the low eight bits of each.
     */
    private Object resolve(DataType type, double coefficient, int... bytes) throws Exception {
        byte[] data = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            data[i] = (byte) bytes[i];
        }
        return target.resolve(Unpooled.wrappedBuffer(data), node("X", type, coefficient), server, station);
    }

    @Test
    void numbersAreReadBigEndianAndScaled() throws Exception {
        // SHORT reads 0xFFFE as −2, and −2 × 0.5 = −1.0. U_SHORT reads 0xFFFF as 65535, and 65535
        // × 0.1 = 6553.5, which is compared with a tolerance because of floating-point rounding.
        assertEquals(-1.0, resolve(DataType.SHORT, 0.5, 0xFF, 0xFE));
        assertEquals(6553.5, (Double) resolve(DataType.U_SHORT, 0.1, 0xFF, 0xFF), 1e-9);
        // INT and U_INT read the same bytes 0xFFFFFFFE as −2 and as 4294967294. FLOAT reads
        // 0x42480000 as 50.0 in IEEE 754, and 50.0 × 2 = 100.0.
        assertEquals(-2.0, resolve(DataType.INT, 1, 0xFF, 0xFF, 0xFF, 0xFE));
        assertEquals(4294967294.0, resolve(DataType.U_INT, 1, 0xFF, 0xFF, 0xFF, 0xFE));
        assertEquals(100.0, resolve(DataType.FLOAT, 2, 0x42, 0x48, 0x00, 0x00));
        assertEquals(15.0, resolve(DataType.BYTE, 1, 0x0F));
    }

    @Test
    void exchangedTypesSwapTheTwoWords() throws Exception {
        // EXCH_INT swaps the words 0x0001 and 0x0000 into 0x00000001 = 1, while INT reads them in
        // order as 0x00010000 = 65536. EXCH_FLOAT turns 0x0000 0x4120 into 0x41200000, which is
        // 10.0.
        assertEquals(1.0, resolve(DataType.EXCH_INT, 1, 0x00, 0x01, 0x00, 0x00));
        assertEquals(65536.0, resolve(DataType.INT, 1, 0x00, 0x01, 0x00, 0x00));
        assertEquals(10.0, resolve(DataType.EXCH_FLOAT, 1, 0x00, 0x00, 0x41, 0x20));
    }

    @Test
    void textTypesKeepTheRawBits() throws Exception {
        // HEX gives upper-case digits without scaling. BIN and SHORT_BIN give 16 zero-padded bits
        // and INT_BIN gives 32, most significant bit first.
        assertEquals("12AB", resolve(DataType.HEX, 1, 0x12, 0xAB));
        assertEquals("0000000100000011", resolve(DataType.BIN, 1, 0x01, 0x03));
        assertEquals("1000000000000001", resolve(DataType.SHORT_BIN, 1, 0x80, 0x01));
        assertEquals("00000000000000000000000000000010", resolve(DataType.INT_BIN, 1, 0, 0, 0, 2));
        // In these two cases the result follows the first byte: 0x01 0x00 is true and 0x00 0x01 is
        // false.
        assertEquals(true, resolve(DataType.BOOL, 1, 0x01, 0x00));
        assertEquals(false, resolve(DataType.BOOL, 1, 0x00, 0x01));
    }

    @Test
    void scriptGetsTheScaledValueAndAnUnknownScriptFails() throws Exception {
        RequestNode node = node("T", DataType.SHORT, 0.5);
        node.setScriptFunc("fahrenheit");
        // 0x00C8 is 200, and 200 × 0.5 = 100. The script turns 100 into 212, so it receives the
        // scaled value, not the raw 200.
        assertEquals(212.0, ((Number) target.resolve(Unpooled.wrappedBuffer(new byte[]{0, (byte) 200}), node, server, station)).doubleValue());
        node.setScriptFunc("noSuchFunction");
        // A script name with no matching function makes resolve throw instead of returning a
        // value.
        assertThrows(RuntimeException.class, () -> target.resolve(Unpooled.wrappedBuffer(new byte[]{0, 1}), node, server, station));
    }

    @Test
    void ioBitsAreMappedToTheStatusMappingRows() throws Exception {
        // first coil is the lowest bit: 0x04 sets bit index 2, which the seeded row maps to M1/L2/Sw
        MappingResponse mapping = (MappingResponse) resolve(DataType.IO, 1, 0x04, 0x00);
        assertEquals(Collections.singletonMap("M1/L2/Sw", "1"), mapping);
        // 0xFB 0xFF sets every bit except bit 2 of the first byte, so the same row now reads "0".
        // Mapped values are strings.
        assertEquals("0", ((MappingResponse) resolve(DataType.IO, 1, 0xFB, 0xFF)).get("M1/L2/Sw"));
    }

    @Test
    void thresholdFilterKeepsValuesWithinItsBounds() {
        // seeded: P within [0, 5000]
        assertTrue(dataResolve.dataFilter("s", "l", "P", 5000.0));
        // Both bounds are inclusive: 5000.0 and 0.0 pass, while 5000.5 and −0.5 fail. A non-number
        // fails, and Ua passes even at −100 because no threshold rule covers it.
        assertTrue(dataResolve.dataFilter("s", "l", "P", 0.0));
        assertFalse(dataResolve.dataFilter("s", "l", "P", 5000.5));
        assertFalse(dataResolve.dataFilter("s", "l", "P", -0.5));
        assertFalse(dataResolve.dataFilter("s", "l", "P", "not a number"));
        assertTrue(dataResolve.dataFilter("s", "l", "Ua", -100.0));
    }

    @Test
    void incrementFilterDropsFallsZerosAndJumps() {
        // The rule is saved to the database and loaded by dataFilteringInit. The finally block
        // removes it and reloads, so later tests do not see E_test.
        DataFiltering filtering = new DataFiltering();
        filtering.setNode("E_test");
        filtering.setFilterType("Increment");
        filtering.setMultiple(2.0);
        dataFilteringService.save(filtering);
        try {
            dataResolve.dataFilteringInit();
            // −1.0 is dropped before any baseline exists, and 10.0 becomes the baseline. 20.5 is
            // above 2 × 10 = 20 and 9.0 is a fall, so both are dropped, as is 0.0. 20.0 passes, so
            // the 2× limit is inclusive.
            assertFalse(dataResolve.dataFilter("s", "l", "E_test", -1.0));
            assertTrue(dataResolve.dataFilter("s", "l", "E_test", 10.0));
            assertFalse(dataResolve.dataFilter("s", "l", "E_test", 20.5));
            assertFalse(dataResolve.dataFilter("s", "l", "E_test", 9.0));
            assertFalse(dataResolve.dataFilter("s", "l", "E_test", 0.0));
            assertTrue(dataResolve.dataFilter("s", "l", "E_test", 20.0));
            // another loop keeps its own last value
            assertTrue(dataResolve.dataFilter("s", "other", "E_test", 1.0));
        } finally {
            dataFilteringService.removeById(filtering.getId());
            dataResolve.dataFilteringInit();
        }
    }

    @Test
    void aFilteredNodeDoesNotDropTheRestOfItsBatch() throws Exception {
        // A station built in memory with its own loop T/batch, so the probe listens on a topic
        // that only this test publishes to.
        Station testStation = new Station();
        testStation.setServerName("modbus-demo");
        testStation.setLoopUrl("T/batch");
        testStation.setStationId(99);
        testStation.setFuncCode(3);
        RequestNode p = node("P", DataType.SHORT, 1);
        RequestNode ua = node("Ua", DataType.SHORT, 1);
        // P = 6000 is outside its threshold filter, Ua = 7 follows it in the same response
        Response response = () -> Unpooled.wrappedBuffer(new byte[]{0x17, 0x70, 0x00, 0x07});
        String topic = "LordaRa/demo/T/batch/";
        // The probe subscribes before resolve runs, so it is already listening when the values are
        // published.
        try (MqttProbe probe = new MqttProbe(topic + "#")) {
            dataResolve.resolve(CompletableFuture.completedFuture(response), Arrays.asList(p, ua), server, testStation);
            // The map holds what arrived while waiting for Ua. Ua arrives as the text 7.0 and P is
            // missing, so dropping P did not stop the rest of the batch.
            Map<String, String> values = probe.await(10, topic + "Ua");
            assertEquals("7.0", values.get(topic + "Ua"));
            assertFalse(values.containsKey(topic + "P"));
        }
    }
}
