package com.lordara.eboxjava.modbus;

import com.lordara.eboxjava.entity.RequestNode;
import com.lordara.eboxjava.entity.Station;
import com.lordara.eboxjava.entity.SystemConfig;

import org.junit.jupiter.api.Test;
import org.springframework.amqp.rabbit.core.RabbitTemplate;

import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;

/**
 * The PA_total outlier filter in front of RabbitMQ. Plain JUnit, no Spring, no broker.
 */
class MqPublisherTest {

    @Test
    void aZeroPaTotalIsNoBaselineForLaterReadings() {
        RabbitTemplate rabbit = mock(RabbitTemplate.class);
        SystemConfig systemConfig = new SystemConfig();
        systemConfig.setProjectName("demo");
        MqPublisher publisher = new MqPublisher(rabbit, systemConfig);
        RequestNode node = new RequestNode();
        node.setNode("PA_total");
        Station station = new Station();
        station.setServerName("s");
        station.setLoopUrl("M1/L1");
        String topic = "LordaRa.demo.M1.L1.PA_total";

        publisher.send(node, station, 0.0);
        publisher.send(node, station, 12.5);
        // 12.5 is the baseline now, so a jump above five times it is still dropped
        publisher.send(node, station, 100.0);

        verify(rabbit).convertAndSend("amq.topic", topic, "0.0");
        verify(rabbit).convertAndSend("amq.topic", topic, "12.5");
        verify(rabbit, never()).convertAndSend("amq.topic", topic, "100.0");
    }
}
