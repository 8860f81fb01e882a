/*
 * Checks what OpenMessageSaveProcess passes to InfluxDB in each batch, as plain JUnit. A spied
 * InfluxService records every batchSave call as a list of "node=value" strings in written, and a
 * DbService mock returns whatever it is given. Messages are queued with send. flush() then calls
 * the private batchSave that the timer normally runs, so each flush adds at most one list to
 * written.
 */
package com.lordara.eboxjava.influx;

import com.lordara.eboxjava.entity.RequestNode;
import com.lordara.eboxjava.entity.Station;
import com.lordara.eboxjava.entity.SystemConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.test.util.ReflectionTestUtils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.ArgumentMatchers.anyList;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.when;

/**
 * What OpenMessageSaveProcess hands to InfluxDB, batch by batch. Plain JUnit: the InfluxDB write is
 * replaced by a recorder, and a flush is the one the timer runs.
 */
class OpenMessageSaveProcessTest {

    private final List<List<String>> written = new ArrayList<>();

    private InfluxService influxService;

    private OpenMessageSaveProcess process;

    @BeforeEach
    void setUp() {
        influxService = spy(new InfluxService());
        // The answer replaces the real InfluxDB write; argument 1 is the batch of messages.
        doAnswer(invocation -> {
            List<Message> messages = invocation.getArgument(1);
            written.add(messages.stream().map(m -> m.getNode() + "=" + m.getValue().getDoubleValue()).collect(Collectors.toList()));
            return null;
        }).when(influxService).batchSave(eq("demo"), anyList());
        DbService dbService = mock(DbService.class);
        // getAndSave returns its argument unchanged.
        when(dbService.getAndSave(anyString())).thenAnswer(invocation -> invocation.getArgument(0));
        SystemConfig systemConfig = new SystemConfig();
        systemConfig.setProjectName("demo");
        process = new OpenMessageSaveProcess(influxService, systemConfig, dbService);
    }

    private void flush() {
        ReflectionTestUtils.invokeMethod(process, "batchSave", "demo");
    }

    @Test
    void aZeroPaTotalIsNoBaselineForLaterReadings() {
        RequestNode node = new RequestNode();
        node.setNode("PA_total");
        Station station = new Station();
        station.setServerName("s");
        station.setLoopUrl("M1/L1");
        process.send(node, station, 0.0);
        // Follows a zero reading for the same node and loop.
        process.send(node, station, 12.5);
        flush();
        // Both readings land in one batch exactly as sent, so the 0.0 does not change how 12.5 is
        // stored.
        assertEquals(Collections.singletonList(Arrays.asList("PA_total=0.0", "PA_total=12.5")), written);
    }

    @Test
    void aMessageAddedWhileABatchIsWrittenGoesInTheNextBatch() {
        // Replaces the setUp answer for this test only, adding a send during the write.
        doAnswer(invocation -> {
            List<Message> messages = invocation.getArgument(1);
            written.add(messages.stream().map(m -> m.getNode() + "=" + m.getValue().getDoubleValue()).collect(Collectors.toList()));
            // The send happens only during the first write, so the second write does not queue yet
            // another message.
            if (written.size() == 1) {
                // another polling thread stores a value during the first write
                process.send("s", "M1/L1", "Ua", 230.0);
            }
            return null;
        }).when(influxService).batchSave(eq("demo"), anyList());
        process.send("s", "M1/L1", "Ia", 5.0);
        // The first flush writes Ia alone. Ua, sent while that write was running, must be neither
        // part of that batch nor lost, so the second flush writes it.
        flush();
        flush();
        assertEquals(Arrays.asList(Collections.singletonList("Ia=5.0"), Collections.singletonList("Ua=230.0")), written);
    }
}
