/*
 * Builds a DataResolve from mocks and checks three pieces of state it keeps across calls: the
 * periodic loop-online task it hands to its scheduled executor, the switch-on time map keyed by
 * server and loop, and the per-node baseline of the increment filter. Each test sets state through
 * the public setters or put methods. It then reads the result back through a getter, the captured
 * task, or the return value of dataFilter. JUnit creates a new test instance for each test method,
 * so dataResolve and its maps start empty in every test.
 */
package com.lordara.eboxjava.modbus;

import com.lordara.eboxjava.alarm.AlarmConfiguration;
import com.lordara.eboxjava.count.SystemCount;
import com.lordara.eboxjava.entity.DataFiltering;
import com.lordara.eboxjava.influx.MessageSaveProcess;
import com.lordara.eboxjava.modbus.data.IoResolveProcess;
import com.lordara.eboxjava.modbus.data.TemperatureResolveProcess;
import com.lordara.eboxjava.mqtt.PublisherProcess;
import com.lordara.eboxjava.service.DataFilteringService;
import com.lordara.eboxjava.service.StationService;

import java.util.Collections;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;
import org.springframework.test.util.ReflectionTestUtils;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyLong;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

/**
 * DataResolve's loop-online task, switch-on tracking and increment filter, built from mocks. Plain
 * JUnit, no Spring (DataResolveTest covers decoding in the running context).
 */
class DataResolveTasksTest {

    /**
     * Kept in a field so that a test can make its send throw. The other collaborators are unnamed
     * mocks that do nothing and return Mockito defaults.
     */
    private final MqPublisher mqPublisher = mock(MqPublisher.class);

    /**
     * dataFilteringInit loads its rules from the list() result of this service, so a test stubs it
     * before calling init.
     */
    private final DataFilteringService dataFilteringService = mock(DataFilteringService.class);

    /**
     * Constructed directly, with no Spring proxy, so every call reaches the DataResolve object
     * itself.
     */
    private final DataResolve dataResolve = new DataResolve(mock(SystemCount.class), mock(JsEngineProcess.class), mqPublisher,
            mock(IoResolveProcess.class), mock(TemperatureResolveProcess.class), mock(MessageSaveProcess.class),
            mock(PublisherProcess.class), mock(StationService.class), mock(AlarmConfiguration.class), dataFilteringService);

    @Test
    void theLoopOnlineTaskOutlivesAFailedPublish() {
        ScheduledExecutorService executor = mock(ScheduledExecutorService.class);
        // With a mock executor, the scheduled task is only recorded and never runs by itself, so
        // the test can run it once by hand after arranging the failure.
        ReflectionTestUtils.setField(dataResolve, "scheduledExecutor", executor);
        // The flag is set before the call, and verify then expects exactly one fixed-delay
        // schedule from loopConnectionListening.
        dataResolve.setLoopConnectionListening(true);
        dataResolve.loopConnectionListening();
        ArgumentCaptor<Runnable> task = ArgumentCaptor.forClass(Runnable.class);
        verify(executor).scheduleWithFixedDelay(task.capture(), anyLong(), anyLong(), any(TimeUnit.class));

        // A current time for loop M1/L1 on server s gives the task an entry to work on when it
        // runs.
        dataResolve.putLoopConnectionTimeMap("s", "M1/L1", System.currentTimeMillis());
        // Every four-argument send now throws, as it would if the broker could not be reached.
        doThrow(new RuntimeException("broker unreachable")).when(mqPublisher).send(anyString(), anyString(), anyString(), any());
        // a run that ends in an exception would cancel every later run of the periodic task
        assertDoesNotThrow(task.getValue()::run);
    }

    @Test
    void xhServersNumberedFrom26AreNotTracked() {
        // The three puts differ only in the server name, so the name alone decides which entries
        // are kept.
        dataResolve.setToSwitchOnType("I");
        dataResolve.putIaToSwitchOnTimeMap("XH30", "L1", "Ia", 5.0, 1L);
        dataResolve.putIaToSwitchOnTimeMap("XH100", "L1", "Ia", 5.0, 1L);
        dataResolve.putIaToSwitchOnTimeMap("XH12", "L1", "Ia", 5.0, 1L);
        // XH100 is dropped as well, so the number after XH is compared as a number. Compared as
        // text, "100" sorts below "26" and would have been kept.
        assertNull(dataResolve.getIaToSwitchOnTimeMap("XH30", "L1"));
        assertNull(dataResolve.getIaToSwitchOnTimeMap("XH100", "L1"));
        assertEquals(1L, dataResolve.getIaToSwitchOnTimeMap("XH12", "L1"));
    }

    @Test
    void aZeroIsNoBaselineForTheIncrementFilter() {
        // The only rule the mocked service returns is for node E, with filter type Increment and
        // multiple 2.0.
        DataFiltering filtering = new DataFiltering();
        filtering.setNode("E");
        filtering.setFilterType("Increment");
        filtering.setMultiple(2.0);
        when(dataFilteringService.list()).thenReturn(Collections.singletonList(filtering));
        // Must run after the stub, because this call is what reads the rules from the service.
        dataResolve.dataFilteringInit();
        // 0.0 passes without becoming a baseline, so 10.0 then passes as if it were the first
        // value. 25 is above 2 × 10 = 20.
        assertTrue(dataResolve.dataFilter("s", "l", "E", 0.0));
        assertTrue(dataResolve.dataFilter("s", "l", "E", 10.0));
        // 10 is the baseline now, so a jump above twice it is still dropped
        assertFalse(dataResolve.dataFilter("s", "l", "E", 25.0));
    }
}
