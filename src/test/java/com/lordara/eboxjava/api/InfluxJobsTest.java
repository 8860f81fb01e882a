/*
 * Writes points straight to the InfluxDB HTTP API on local port 8086, then checks the endpoints
 * that read them back. The meter data test expects the newest value of each node of one code, with
 * points of other codes left out. The resume test binds a temporary queue to the amq.topic
 * exchange for RESUME routing keys and triggers a manual resume over a window around one point. It
 * then drains the queue and checks the keys and payloads received.
 */
package com.lordara.eboxjava.api;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.amqp.core.BindingBuilder;
import org.springframework.amqp.core.Queue;
import org.springframework.amqp.core.TopicExchange;
import org.springframework.amqp.rabbit.core.RabbitAdmin;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

/**
 * Meter data and resume read what the gateway keeps in InfluxDB (database = project "demo").
 */
@SpringBootTest
class InfluxJobsTest {

    @Autowired
    private WebApplicationContext context;

    @Autowired
    private RabbitAdmin rabbitAdmin;

    @Autowired
    private RabbitTemplate rabbitTemplate;

    private MockMvc mvc;

    @BeforeEach
    void setUp() {
        mvc = MockMvcBuilders.webAppContextSetup(context).build();
    }

    /**
     * Creates the demo database before each write, without checking that answer. The write uses
     * line protocol with millisecond timestamps. InfluxDB answers 204 on success, and on any other
     * status the body is shown in the failure message.
     */
    private static void write(String line) throws Exception {
        HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:8086/query?q=CREATE%20DATABASE%20demo"))
                .POST(HttpRequest.BodyPublishers.noBody()).build(), HttpResponse.BodyHandlers.ofString());
        HttpResponse<String> response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:8086/write?db=demo&precision=ms"))
                .POST(HttpRequest.BodyPublishers.ofString(line)).build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(204, response.statusCode(), response.body());
    }

    @Test
    void meterDataGivesTheLastValueOfEachNodeOfTheLoop() throws Exception {
        long now = System.currentTimeMillis();
        // Writes four points: two Ia points of T/meter a minute apart, one Ua point, and one point
        // of another code. The answer should therefore hold two nodes, with Ia at its later value
        // 2.5.
        write("demo,code=T/meter,node=Ia val=1.5 " + (now - 60_000) + "\ndemo,code=T/meter,node=Ia val=2.5 " + now
                + "\ndemo,code=T/meter,node=Ua val=230 " + now + "\ndemo,code=T/other,node=Ia val=9 " + now);
        // The timestamp is expected cut to whole seconds: for now = 1234567 ms it is 1234000.
        mvc.perform(get("/meterData/db").param("meterNo", "T/meter"))
                .andExpect(jsonPath("$.data.length()").value(2))
                .andExpect(jsonPath("$.data[?(@.node == 'Ia')].value.doubleValue").value(2.5))
                .andExpect(jsonPath("$.data[?(@.node == 'Ia')].timestamp").value(now / 1000 * 1000));
    }

    @Test
    void resumeResendsTheStoredValuesPerMinuteAndMarksALongPeriod() throws Exception {
        Instant at = Instant.parse("2026-01-05T08:00:20Z");
        write("demo,code=mac1/loop1,node=N val=7 " + at.toEpochMilli());
        // A random name keeps runs apart. The queue is not durable, not exclusive and not
        // auto-deleted, so it is deleted in finally.
        Queue queue = new Queue("test.resume." + UUID.randomUUID(), false, false, false);
        rabbitAdmin.declareQueue(queue);
        rabbitAdmin.declareBinding(BindingBuilder.bind(queue).to(new TopicExchange("amq.topic")).with("RESUME.#"));
        try {
            // The window spans 20 minutes on either side of the point.
            mvc.perform(post("/resume/manual").param("start", at.minus(20, ChronoUnit.MINUTES).toString())
                    .param("end", at.plus(20, ChronoUnit.MINUTES).toString()))
                    .andExpect(jsonPath("$.code").value(200));
            Map<String, String> received = new HashMap<>();
            org.springframework.amqp.core.Message message;
            // Drains the queue until one receive waits 3000 ms for nothing. Messages are kept by
            // routing key, so a repeated key keeps only its last body.
            while ((message = rabbitTemplate.receive(queue.getName(), 3000)) != null) {
                received.put(message.getMessageProperties().getReceivedRoutingKey(), new String(message.getBody()));
            }
            // The key ends with the start of the minute the point falls in: 20 seconds past a
            // minute truncates to that minute, in epoch milliseconds.
            long minute = at.truncatedTo(ChronoUnit.MINUTES).toEpochMilli();
            assertEquals("7.0", received.get("RESUME.demo.mac1.PUBLISH.loop1.N." + minute), received.toString());
            // Besides the value, exactly one more message must arrive on a RESUME key.
            assertEquals(2, received.size(), received.toString());
        } finally {
            rabbitAdmin.deleteQueue(queue.getName());
        }
    }
}
