/*
 * Keeps a FIFO of string messages for each topic, capped at 10, and drops the oldest message when
 * the queue is full. Every method is synchronized on the instance, so the check-then-add runs
 * atomically on the plain HashMap.
 */
package com.lordara.eboxjava.sse.message;

import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ArrayBlockingQueue;

public class MessageQueueManager {
    private Map<String, Queue<String>> queues = new HashMap<>();

    public synchronized void addMessage(String topic, String message) {
        // The head is polled before adding because add throws IllegalStateException on a full
        // ArrayBlockingQueue of capacity 10; for example, the 11th message evicts the 1st.
        if (queues.get(topic)!= null && queues.get(topic).size() >= 10) {
            queues.get(topic).poll();
        }

        queues.computeIfAbsent(topic, (k) -> new ArrayBlockingQueue<>(10)).add(message);
    }

    public synchronized String pollMessage(String topic) {
        Queue<String> queue = queues.get(topic);
        return queue!= null? queue.poll(): null;
    }

    public synchronized boolean isEmpty(String topic) {
        Queue<String> queue = queues.get(topic);
        return queue == null || queue.isEmpty();
    }
}
