/*
 * Exercises the on-demand read endpoints and the custom Modbus request endpoints. Before each
 * test, polling is started if no Modbus service is registered. The read tests check decoded node
 * values per station, and an error answer for an unknown station. The SSE tests open a stream
 * first, then send requests or a publish. awaitContent then polls the buffered async response
 * until the expected text shows or about five seconds pass.
 */
package com.lordara.eboxjava.api;

import com.lordara.eboxjava.modbus.Bootstrap;
import com.lordara.eboxjava.modbus.ModbusInfoManager;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.test.web.servlet.MvcResult;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.request;

/**
 * On-demand reads and custom requests against the Modbus slave stand-in (seeded stations 1 and 2).
 */
@SpringBootTest
class DataControllerTest {

    @Autowired
    private WebApplicationContext context;

    private MockMvc mvc;

    @Autowired
    private Bootstrap bootstrap;

    @Autowired
    private ModbusInfoManager infoManager;

    @BeforeEach
    void setUp() {
        mvc = MockMvcBuilders.webAppContextSetup(context).build();
        if (infoManager.getModbusServiceMap() == null || infoManager.getModbusServiceMap().isEmpty()) {
            bootstrap.start();
        }
    }

    @Test
    void dataReadsTheStationNowWithBatchAndSingleRequestsAndItsProtocolNodes() throws Exception {
        // Station 1 answers its values decoded under their node names, and the raw value under the
        // full path M1/L2/Sw. It also lists 11 protocol nodes.
        mvc.perform(get("/data").param("stationId", "1"))
                .andExpect(jsonPath("$.code").value(200))
                // Ua comes from the batch request of group 1, Sw and Code from single requests
                .andExpect(jsonPath("$.data.data.Ua").value(220.5))
                .andExpect(jsonPath("$.data.data.Sw").value(true))
                .andExpect(jsonPath("$.data.data.Code").value("1234"))
                .andExpect(jsonPath("$.data.data['M1/L2/Sw']").value("1"))
                .andExpect(jsonPath("$.data.nodes.length()").value(11));
        // An unknown station id answers code 500 with no data field, rather than throwing out of
        // perform.
        mvc.perform(get("/data").param("stationId", "777"))
                .andExpect(jsonPath("$.code").value(500))
                .andExpect(jsonPath("$.data").doesNotExist());
    }

    @Test
    void dataV2ReadsAModbusTcpStation() throws Exception {
        mvc.perform(get("/data/v2").param("stationId", "2"))
                .andExpect(jsonPath("$.data.data.Ua").value(230.0))
                .andExpect(jsonPath("$.data.data.Code").value("ABCD"));
    }

    @Test
    void customRequestsShowTheirFramesOnTheSseStream() throws Exception {
        // The stream is opened before the requests, so the frames they produce are written to it.
        // asyncStarted shows that the response is held open.
        MvcResult stream = mvc.perform(get("/sse/modbus-demo-1")).andExpect(request().asyncStarted()).andReturn();
        // A read built from a function code, an address and a length. The frame it sends and the
        // reply it gets are checked in the stream below.
        mvc.perform(get("/customRequest").param("serverName", "modbus-demo").param("stationId", "1")
                .param("functionCode", "3").param("address", "0").param("length", "2"))
                .andExpect(jsonPath("$.code").value(200));
        // A request given as a hex string with spaces is sent as written.
        mvc.perform(get("/customIssueRequest").param("serverName", "modbus-demo").param("issue", "01 03 00 0B 00 01"))
                .andExpect(jsonPath("$.code").value(200));
        // A string too short to be a full request is rejected with code 500.
        mvc.perform(get("/customIssueRequest").param("serverName", "modbus-demo").param("issue", "0103"))
                .andExpect(jsonPath("$.code").value(500));
        // The wait is on the reply to the last accepted request, so the earlier request and reply
        // are expected to be in the content too.
        String sse = awaitContent(stream, "01 03 02 12 34");
        assertTrue(sse.contains("请求: 01 03 00 00 00 02"), sse);
        assertTrue(sse.contains("响应: 01 03 04 08 9D 08 A2"), sse);
        assertTrue(sse.contains("请求: 01 03 00 0B 00 01"), sse);
        assertTrue(sse.contains("响应: 01 03 02 12 34"), sse);
    }

    @Test
    void publishReachesTheStreamOfALoopWithSlashes() throws Exception {
        // The same path segment is used to subscribe and to publish, so the message is routed to
        // this stream.
        MvcResult stream = mvc.perform(get("/sse/T!publish")).andExpect(request().asyncStarted()).andReturn();
        mvc.perform(post("/publish/T!publish").contentType(MediaType.TEXT_PLAIN).content("hello"));
        assertTrue(awaitContent(stream, "data:hello").contains("data:hello"));
    }

    /**
     * Polls every 100 ms, at most 50 times (about five seconds), and returns whatever content it
     * has by then. It returns even without the expected text, so callers must assert on the result
     * themselves.
     */
    private static String awaitContent(MvcResult stream, String expected) throws Exception {
        String content = "";
        for (int i = 0; i < 50 && !content.contains(expected); i++) {
            Thread.sleep(100);
            content = stream.getResponse().getContentAsString(StandardCharsets.UTF_8);
        }
        return content;
    }
}
