/*
 * Exposes server-sent-event endpoints and passes all work to SSEUtils. A GET subscribes a client
 * to a topic, and a POST sends a request body to that topic's emitter. Topic path segments use '!'
 * where the topic has '/', and this is converted before any lookup. At startup a background thread
 * pushes fixed text to two topics every second.
 */
package com.lordara.eboxjava.sse.controller;

import com.lordara.eboxjava.sse.message.MessageQueueManager;
import com.lordara.eboxjava.sse.message.SSEUtils;

import java.io.IOException;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

@RestController
public class SseController {
    //mapping映射队列
    private static final MessageQueueManager messageQueueManager = new MessageQueueManager();

    @Resource
    private SSEUtils sseUtils;

    @GetMapping("/sse/{topic}")
    public SseEmitter sendSse(@PathVariable String topic) throws IOException {

        // replaceAll takes a regex, but '!' has no special meaning there, so it matches the
        // literal character; for example 'a!b' becomes topic 'a/b'.
        topic = topic.replaceAll("!", "/");
        // Repeated requests for a topic that is already in the map get back the same emitter
        // instance.
        return sseUtils.addSubscribe(topic);

    }

    @PostMapping("/publish/{topic}")
    public void publishMessage(@PathVariable String topic, @RequestBody String message) {
        topic = topic.replaceAll("!", "/");
        // 将消息直接发送给订阅该主题的客户端
        sseUtils.sendSingleClientMsg(topic, message);
    }

    @PostConstruct
    public void init() {

        // The loop never exits; sends to a topic with no subscriber just return false.
        Thread thread = new Thread(() -> {
            while (true) {
                sseUtils.sendSingleClientMsg("topic1", "Hello, World1!");
                sseUtils.sendSingleClientMsg("topic2", "Hello, World2!");
                try {
                    Thread.sleep(1000);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        thread.start();
    }


}
