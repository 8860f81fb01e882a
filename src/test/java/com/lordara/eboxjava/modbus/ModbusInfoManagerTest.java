/*
 * Builds a ModbusInfoManager from mocked services and calls refreshConfig, which reads the node
 * tables and enabled stations, rebuilds the maps that getOneService reads from, and notifies
 * observers. One test shows that a station whose server has no entry is left out, while the
 * refresh still completes and notifies once. The other fills the maps by hand and makes the table
 * lookup throw. It then checks that getOneService returns the old server during the refresh and
 * after the failure.
 */
package com.lordara.eboxjava.modbus;

import com.lordara.eboxjava.entity.RequestNode;
import com.lordara.eboxjava.entity.Station;
import com.lordara.eboxjava.entity.SystemConfig;
import com.lordara.eboxjava.modbus.request.RequestBodyFactory;
import com.lordara.eboxjava.proto.Server;
import com.lordara.eboxjava.service.LogService;
import com.lordara.eboxjava.service.ModbusNodeService;
import com.lordara.eboxjava.service.ServerService;
import com.lordara.eboxjava.service.StationService;
import com.lordara.eboxjava.sse.controller.SseController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

/**
 * How refreshConfig replaces the configuration that the pollers read. Plain JUnit with mocked
 * services; no server is connected.
 */
class ModbusInfoManagerTest {

    private final StationService stationService = mock(StationService.class);

    private final ModbusNodeService modbusNodeService = mock(ModbusNodeService.class);

    /**
     * Services that are not stubbed return Mockito defaults, which are empty lists for the list
     * calls.
     */
    private final ModbusInfoManager manager = new ModbusInfoManager(mock(ServerService.class), stationService, modbusNodeService,
            mock(RequestBodyFactory.class), new SystemConfig(), mock(SseController.class), mock(LogService.class));

    @Test
    void aStationOfAnAbsentServerIsSkippedAndTheRefreshCompletes() {
        Station station = new Station();
        station.setServerName("absent");
        station.setNodeTab("t");
        station.setLoopUrl("X/L1");
        // One node table t holding one node, and one enabled station on t whose server "absent"
        // has no entry in the server map.
        when(stationService.tabList()).thenReturn(Collections.singletonList("t"));
        when(modbusNodeService.listR("t")).thenReturn(Collections.singletonList(new RequestNode()));
        when(stationService.enableList()).thenReturn(Collections.singletonList(station));
        AtomicInteger notified = new AtomicInteger();
        // The observer counts its calls, so the check below proves exactly one notification.
        manager.addObserver((o, arg) -> notified.incrementAndGet());
        manager.refreshConfig();
        assertEquals(1, notified.get());
        assertEquals(Collections.emptyMap(), manager.getRequestListMap());
    }

    @Test
    void pollersKeepTheOldConnectionsDuringAndAfterAFailedRefresh() {
        // A first refresh over empty mocks succeeds and sets up the maps that the next lines write
        // into.
        manager.refreshConfig();
        Server server = mock(Server.class);
        // Server s and its index counter are put in by hand, as a successful refresh would have
        // left them.
        manager.getModbusServiceMap().put("s", Collections.singletonList(server));
        manager.getIndexMap().put("s", new AtomicInteger());
        List<Server> seenDuringRefresh = new ArrayList<>();
        // When refreshConfig asks for the table list, the answer first records what a poller would
        // get at that moment, then fails.
        when(stationService.tabList()).thenAnswer(invocation -> {
            seenDuringRefresh.add(manager.getOneService("s"));
            throw new IllegalStateException("database unreachable");
        });
        assertThrows(RuntimeException.class, manager::refreshConfig);
        // The old server is returned during the refresh and is the same instance after the
        // failure, so the maps were neither cleared nor replaced.
        assertEquals(Collections.singletonList(server), seenDuringRefresh);
        assertSame(server, manager.getOneService("s"));
    }
}
