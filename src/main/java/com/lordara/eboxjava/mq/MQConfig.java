package com.lordara.eboxjava.mq;

import org.springframework.amqp.core.Binding;
import org.springframework.amqp.core.BindingBuilder;
import org.springframework.amqp.core.Queue;
import org.springframework.amqp.core.TopicExchange;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class MQConfig {
    /**
     * RabbitMQ's MQTT plugin publishes onto this exchange and maps MQTT topic levels to
     * dot-separated routing keys, so "LordaRa/a/b" arrives as "LordaRa.a.b".
     */
    public static final String EXCHANGE_DEFAULT_MQTT = "amq.topic";
    /**
     * "#" matches zero or more words, so plain "LordaRa" also matches.
     */
    public static final String TOPIC_LORDARA_ALL = "LordaRa.#";
    public static final String QUEUE_ORIGIN_MESSAGE = "ORIGIN_MESSAGE";

    @Bean
    Binding originMsgBinding(@Qualifier(QUEUE_ORIGIN_MESSAGE) Queue queue) {
        // The exchange is only named here, not declared, so it must already exist on the broker.
        return BindingBuilder.bind(queue).to(new TopicExchange(EXCHANGE_DEFAULT_MQTT)).with(TOPIC_LORDARA_ALL);
    }

    @Bean(QUEUE_ORIGIN_MESSAGE)
    Queue originQueue() {
        // Durable, not exclusive and not auto-deleted, so queued messages survive restarts and
        // disconnects.
        return new Queue(QUEUE_ORIGIN_MESSAGE, true, false, false);
    }
}
