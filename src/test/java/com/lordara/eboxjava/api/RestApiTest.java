/*
 * Runs the REST endpoints for servers, stations, lookups, node tables and system status on the
 * full context, with the shipped seed data. The node table test creates, reads and drops a table
 * on the config database, and expects the query error after the drop to come out of perform.
 * Another test checks that after such a failure, a station query on the same thread still goes to
 * the self database. The refresh test starts polling, then waits up to about 15 seconds for the
 * request count in the status to grow.
 */
package com.lordara.eboxjava.api;

import com.jayway.jsonpath.JsonPath;
import com.lordara.eboxjava.modbus.ModbusInfoManager;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.core.NestedExceptionUtils;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;

import static org.hamcrest.Matchers.hasItem;
import static org.hamcrest.Matchers.hasItems;
import static org.hamcrest.Matchers.hasSize;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

/**
 * Servers, stations, lookups, node tables and the system endpoints against the shipped schema.
 */
@SpringBootTest
class RestApiTest {

    @Autowired
    private WebApplicationContext context;

    @Autowired
    private ModbusInfoManager infoManager;

    private MockMvc mvc;

    @BeforeEach
    void setUp() {
        mvc = MockMvcBuilders.webAppContextSetup(context).build();
    }

    @Test
    void serverListProbesTheEnabledServersAndListAllShowsEveryRow() throws Exception {
        // A filter by name yields a list, hence hasItem. modbus-demo is expected online at
        // 127.0.0.1.
        mvc.perform(get("/server/list"))
                .andExpect(jsonPath("$.data[?(@.name == 'modbus-demo')].online").value(hasItem(true)))
                .andExpect(jsonPath("$.data[?(@.name == 'modbus-demo')].ip").value(hasItem("127.0.0.1")));
        mvc.perform(get("/server/list/all"))
                .andExpect(jsonPath("$.data[*].name").value(hasItems("modbus-demo", "modbustcp-demo")));
    }

    @Test
    void stationLists() throws Exception {
        mvc.perform(get("/station/list")).andExpect(jsonPath("$.data[*].loopUrl").value(hasItems("M1/L1", "M2/L1")));
        mvc.perform(get("/station/list/all")).andExpect(jsonPath("$.data[*].loopUrl").value(hasItems("M1/L1", "M2/L1")));
        // The filter that picks stations of any other server must match nothing, so every station
        // returned belongs to the named server.
        mvc.perform(get("/station/listByServer").param("serverName", "modbustcp-demo"))
                .andExpect(jsonPath("$.data[*].loopUrl").value(hasItem("M2/L1")))
                .andExpect(jsonPath("$.data[?(@.serverName != 'modbustcp-demo')]").isEmpty());
        // An unknown server name gives an empty data list, not an error.
        mvc.perform(get("/station/listByServer").param("serverName", "no-such-server")).andExpect(jsonPath("$.data").isEmpty());
    }

    @Test
    void lookupsFilterOnEveryGivenFieldInSortOrder() throws Exception {
        // contains requires these exact values in this exact order, so the rows must come sorted.
        mvc.perform(get("/common/lookup").param("lookupType", "Area_Type"))
                .andExpect(jsonPath("$.data.result[*].lookupValue").value(org.hamcrest.Matchers.contains("PARK", "BUILDING", "ROOM")));
        mvc.perform(get("/common/lookup").param("lookupType", "Area_Type").param("lookupValue", "ROOM"))
                .andExpect(jsonPath("$.data.result", hasSize(1)));
        // Without a meaning filter, the group type returns two rows.
        mvc.perform(get("/common/alarm/dic").param("lookupType", "Alarm_Template_Group"))
                .andExpect(jsonPath("$.data.result", hasSize(2)));
        // Adding a meaning filter narrows the two group rows to one.
        mvc.perform(get("/common/alarm/dic").param("lookupType", "Alarm_Template_Group").param("meaning", "通信"))
                .andExpect(jsonPath("$.data.result[*].lookupValue").value(org.hamcrest.Matchers.contains("COMM")));
        mvc.perform(get("/common/dataType/dic"))
                .andExpect(jsonPath("$.data.result[*].lookupValue").value(hasItems("SHORT", "EXCH_FLOAT", "BCD", "ASCII")));
    }

    @Test
    void nodeTablesAreCreatedFoundAndDroppedOnConfigDb() throws Exception {
        // The seeded node_demo table has 11 rows, and a newly created table has none.
        mvc.perform(get("/template/find").param("table", "node_demo")).andExpect(jsonPath("$.data", hasSize(11)));
        mvc.perform(post("/template/create").param("table", "node_test_created")).andExpect(jsonPath("$.code").value(200));
        mvc.perform(get("/template/find").param("table", "node_test_created")).andExpect(jsonPath("$.data").isEmpty());
        mvc.perform(post("/template/drop").param("table", "node_test_created"));
        // A find on the dropped table throws out of perform, and its deepest cause holds the
        // database's missing-table message.
        Exception gone = assertThrows(Exception.class, () -> mvc.perform(get("/template/find").param("table", "node_test_created")));
        assertTrue(NestedExceptionUtils.getMostSpecificCause(gone).getMessage().contains("node_test_created' doesn't exist"));
    }

    @Test
    void aFailedConfigDbQueryLeavesTheThreadOnSelfDb() throws Exception {
        // The failing query runs on the config database. The station list afterwards answers 200
        // only if routing has gone back to the self database.
        assertThrows(Exception.class, () -> mvc.perform(get("/template/find").param("table", "no_such_table")));
        // same thread: the station table lives in ebox_self only
        mvc.perform(get("/station/list/all")).andExpect(jsonPath("$.code").value(200));
    }

    @Test
    void configRefreshStartsThePollsThatSystemStatusCounts() throws Exception {
        // The refresh answers the plain string SUCCESS and registers the request list of
        // modbus-demo.
        mvc.perform(get("/system/config/refresh")).andExpect(content().string("SUCCESS"));
        assertTrue(infoManager.getRequestListMap().containsKey("modbus-demo"));
        int first = requestCount();
        int next = first;
        // Polls every 100 ms, at most 150 times (about 15 seconds), and stops once the count
        // exceeds its first value.
        for (int i = 0; i < 150 && next <= first; i++) {
            Thread.sleep(100);
            next = requestCount();
        }
        assertTrue(next > first, first + " -> " + next);
    }

    /**
     * Reads requestCount from the top level of the status body, which has no code or data wrapper.
     */
    private int requestCount() throws Exception {
        return JsonPath.read(mvc.perform(get("/system/status")).andReturn().getResponse().getContentAsString(), "$.requestCount");
    }
}
