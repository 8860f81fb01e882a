/*
 * Checks the charging-pile server end to end in the Spring context. An MQTT probe subscribed to
 * everything under the pile's topic prefix waits up to 40 s for two uploaded values and compares
 * them. After that, a MockMvc request posts a start command to /charging/control and expects code
 * 200 in the JSON reply. The control request is sent only after the uploads have arrived, which
 * means the pile is connected by then.
 */
package com.lordara.eboxjava.charging;

import com.lordara.eboxjava.MqttProbe;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

/**
 * The charging-pile server with the pile stand-in (stubs/charging_pile.py, started by .ci/run,
 * connects to config.netty.port).
 */
@SpringBootTest
class ChargingPileTest {

    /**
     * The topic prefix ends in the same pile serial that TcpServerHandlerTest puts in its frames.
     */
    private static final String PILE = "LordaRa/demo/561510014250N8G00308/";

    @Autowired
    private WebApplicationContext context;

    @Test
    void thePilesUploadsArePublishedAndItTakesAStartCommand() throws Exception {
        try (MqttProbe probe = new MqttProbe(PILE + "#")) {
            Map<String, String> v = probe.await(40, PILE + "1000", PILE + "1035");
            assertEquals("2201", v.get(PILE + "1000"));
            assertEquals("20240131120000", v.get(PILE + "1035"));
        }
        MockMvc mvc = MockMvcBuilders.webAppContextSetup(context).build();
        // control=1 is the start command; the test checks only the code field of the JSON reply.
        mvc.perform(post("/charging/control").param("control", "1")).andExpect(jsonPath("$.code").value(200));
    }
}
