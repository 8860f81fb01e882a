/*
 * Saves stations through StationService inside a test transaction that Spring rolls back
 * afterwards, then checks which loop URLs enableList returns. The ids 91 and 92 and loop URLs
 * test/91 and test/92 pick these rows out among any others already in the database.
 */
package com.lordara.eboxjava.service;

import com.lordara.eboxjava.entity.Station;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.transaction.annotation.Transactional;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Station lists from ebox_self (rows written in a transaction that is rolled back).
 */
@SpringBootTest
@Transactional
class StationServiceTest {

    @Autowired
    private StationService stationService;

    /**
     * Saves the station before returning it; only the id, server name and enable flag vary between
     * calls.
     */
    private Station station(int stationId, String serverName, int enable) {
        Station station = new Station();
        station.setStationId(stationId);
        station.setLoopUrl("test/" + stationId);
        station.setName("test " + stationId);
        station.setServerName(serverName);
        station.setNodeTab("node_test");
        station.setEnable(enable);
        station.setFuncCode(3);
        stationService.save(station);
        return station;
    }

    @Test
    void enableListLeavesDisabledStationsOut() {
        station(91, "test-a", 1);
        station(92, "test-a", 0);
        List<String> loops = stationService.enableList().stream().map(Station::getLoopUrl).collect(Collectors.toList());
        // Only membership is checked, since the list can also hold stations that were already in
        // the database.
        assertEquals(true, loops.contains("test/91"));
        assertEquals(false, loops.contains("test/92"));
    }
}
