/*
 * Drives the alarm template endpoints through MockMvc on the full Spring context, and checks that
 * a polled Modbus value meeting a bound condition comes out as an alarm over MQTT. Before each
 * test, setUp pulls the templates again, so ids 1001 to 1003 exist before any request. The bind
 * helper creates a template, condition and device binding and returns the new row's id. Each test
 * deletes its bindings again, so the binding lists return to their earlier state. The alarm test
 * starts the Modbus polling only when no service is registered yet, so a context that already
 * polls is not started twice.
 */
package com.lordara.eboxjava.alarm;

import com.alibaba.fastjson.JSON;
import com.jayway.jsonpath.JsonPath;
import com.lordara.eboxjava.MqttProbe;
import com.lordara.eboxjava.entity.AlarmVO;
import com.lordara.eboxjava.modbus.Bootstrap;
import com.lordara.eboxjava.modbus.ModbusInfoManager;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;

import static org.hamcrest.Matchers.contains;
import static org.hamcrest.Matchers.hasItem;
import static org.hamcrest.Matchers.hasItems;
import static org.hamcrest.Matchers.hasSize;
import static org.hamcrest.Matchers.not;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

/**
 * The alarm template routes against the platform stand-in (stubs/platform.py, templates 1001 to
 * 1003), and an alarm raised by the polling: device_loop 2 is the Modbus TCP loop M2/L1, whose Ua
 * (230.0 on stubs/modbus_slave.py) crosses template 1001's "Ua ＞ 225".
 */
@SpringBootTest
class AlarmJobsTest {

    @Autowired
    private WebApplicationContext context;

    @Autowired
    private Bootstrap bootstrap;

    @Autowired
    private ModbusInfoManager infoManager;

    private MockMvc mvc;

    @BeforeEach
    void setUp() throws Exception {
        mvc = MockMvcBuilders.webAppContextSetup(context).build();
        // Pulling before each test refreshes the local templates, so later lookups of ids 1001 to
        // 1003 find rows. Any code other than 200 stops the test at this point.
        mvc.perform(post("/alarm/template/pull")).andExpect(jsonPath("$.code").value(200));
    }

    /**
     * Binds one condition of a template to a device and reads the new row's id from
     * data.result.id.
     */
    private long bind(long templateId, long conditionId, long deviceId) throws Exception {
        String body = mvc.perform(post("/alarm/template/device").param("templateId", "" + templateId)
                .param("conditionId", "" + conditionId).param("deviceId", "" + deviceId))
                .andReturn().getResponse().getContentAsString();
        // JsonPath may return an Integer or a Long here, so the value is read through Number.
        return ((Number) JsonPath.read(body, "$.data.result.id")).longValue();
    }

    @Test
    void pulledTemplatesAreShownBoundListedAndUnbound() throws Exception {
        mvc.perform(get("/alarm/template/tree"))
                .andExpect(jsonPath("$.data.result[*].alarmDetails[*].templateId").value(hasItems(1001, 1002, 1003)));
        mvc.perform(get("/alarm/template/detail").param("templateId", "1003"))
                .andExpect(jsonPath("$.data.result.eventClass").value("Combination"))
                .andExpect(jsonPath("$.data.result.conditions[*].conditionId").value(contains(100301, 100302)));

        // Binding device 1 is expected to appear in the list for that template and condition with
        // the loop path M1/L1.
        long id = bind(1002, 100201, 1);
        mvc.perform(get("/alarm/template/device/list").param("templateId", "1002").param("conditionId", "100201"))
                .andExpect(jsonPath("$.data.result[?(@.id == " + id + ")].loopUrl").value(contains("M1/L1")));
        mvc.perform(delete("/alarm/template/device").param("id", "" + id)).andExpect(jsonPath("$.code").value(200));
        // The id is cast to int because JsonPath parses small JSON numbers as Integer, and hasItem
        // with a Long would never match.
        mvc.perform(get("/alarm/template/device/list").param("templateId", "1002").param("conditionId", "100201"))
                .andExpect(jsonPath("$.data.result[*].id").value(not(hasItem((int) id))));

        // saving one template's detail keeps the conditions of the others
        String detail = mvc.perform(get("/alarm/template/detail").param("templateId", "1001"))
                .andReturn().getResponse().getContentAsString();
        // The detail is posted back as the save body with an empty device list, so the save covers
        // template 1001 alone. The detail of 1003 read next must still show its two conditions.
        Map<String, Object> template = JsonPath.read(detail, "$.data.result");
        template.put("devices", List.of());
        mvc.perform(post("/alarm/template/saveOrUpdate/v2").contentType(MediaType.APPLICATION_JSON).content(JSON.toJSONString(template)))
                .andExpect(jsonPath("$.code").value(200));
        mvc.perform(get("/alarm/template/detail").param("templateId", "1003"))
                .andExpect(jsonPath("$.data.result.conditions", hasSize(2)));
    }

    @Test
    void aPolledValueCrossingABoundConditionRaisesAnAlarm() throws Exception {
        // Polling must run so that the bound condition has live values to compare.
        if (infoManager.getModbusServiceMap() == null || infoManager.getModbusServiceMap().isEmpty()) {
            bootstrap.start();
        }
        // The expected topic carries the loop path M2/L1 and the template id 1001, which match the
        // binding made next on device 2.
        String topic = "ALARM/demo/M2/L1/Voltage/1001";
        long id = bind(1001, 100101, 2);
        try (MqttProbe probe = new MqttProbe(topic)) {
            // await is given a limit of 20 and the topic, and returns a map keyed by topic. The
            // payload for this topic is parsed as an AlarmVO.
            AlarmVO alarm = JSON.parseObject(probe.await(20, topic).get(topic), AlarmVO.class);
            assertEquals(AlarmVO.START, alarm.getStage());
            assertEquals("Ua", alarm.getNode());
            // The slave serves 230.0 for Ua, above the 225 of condition 100101. So the alarm is at
            // its START stage and carries that exact value.
            assertEquals(230.0, alarm.getVal());
        } finally {
            // The binding is removed even when no alarm arrives, so later tests do not find device
            // 2 bound to template 1001.
            mvc.perform(delete("/alarm/template/device").param("id", "" + id));
        }
    }
}
