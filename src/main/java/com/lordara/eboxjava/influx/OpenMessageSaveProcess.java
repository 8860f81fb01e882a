/*
 * Turns readings into Message objects, has InfluxService fill in their values, and buffers them in
 * one list per database for batch writes. Each message's database is the project name, and
 * DbService records it, which can register a new client bean. Only messages with a double value
 * are buffered. Once a list holds batchSaveSize entries, the next message flushes it first. A
 * scheduled thread also flushes lists that have not been saved within maxInterval. Both flush
 * paths lock on the interned database name. PA_total readings are first checked against the last
 * accepted reading for the same server and loop.
 */
package com.lordara.eboxjava.influx;

import com.lordara.eboxjava.entity.RequestNode;
import com.lordara.eboxjava.entity.Station;
import com.lordara.eboxjava.entity.SystemConfig;
import com.lordara.eboxjava.modbus.data.MappingResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;

import org.openjdk.nashorn.api.scripting.ScriptObjectMirror;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

/**
 * 保存到influxdb
 */
@Component
@ConditionalOnProperty(name = "local.message.enable", havingValue = "true")
public class OpenMessageSaveProcess implements MessageSaveProcess {

    private static final String PA_TOTAL = "PA_total";
    // 倍数
    private static final int PA_TOTAL_TIMES = 5;

    private SystemConfig systemConfig;
    private DbService dbService;

    /**
     * Last accepted PA_total reading, keyed by the server name joined directly to the loop URL.
     */
    private ConcurrentHashMap<String, Double> PA_total_cleanMap = new ConcurrentHashMap<>();

    /**
     * 集合保存大小
     */
    private Integer batchSaveSize = 50;

    /**
     * 最后一次保存时间，key = db
     */
    private Map<String, Long> lastSaveTime = new ConcurrentHashMap<>();

    /**
     * 数据库最大提交等待时间，单位 s
     */
    private Long maxInterval = 120L;

    private Map<String, List<Message>> messageMap = new ConcurrentHashMap<>();

    private InfluxService influxService;

    public OpenMessageSaveProcess(InfluxService influxService, SystemConfig systemConfig, DbService dbService) {
        this.influxService = influxService;
        this.systemConfig = systemConfig;
        this.dbService = dbService;
    }

    @Override
    public void send(RequestNode node, Station station, Object obj) {
        String serverName = station.getServerName();
        String loopUrl = station.getLoopUrl();
        // Script results are split per key, and each key becomes a node under the station's server
        // and loop. Mapping responses go to sendMappingStatus. Neither kind passes through the
        // PA_total checks below.
        if (obj instanceof ScriptObjectMirror) {
            ((ScriptObjectMirror) obj).forEach((key, value) -> process(createMessage(serverName, loopUrl, key), value.toString().getBytes()));
            return;
        } else if (obj instanceof MappingResponse) {
            sendMappingStatus((MappingResponse) obj, serverName);
            return;
        }

        // The value is cast to Double here, so PA_total must arrive as one. Example: with 100.0
        // last accepted, 600.0 is dropped (over 500) and 0.0 is dropped. A value of 450.0 is
        // stored and becomes the new base. With no base, or a base of 0, any value that is not
        // negative passes.
        if (PA_TOTAL.equals(node.getNode())) {
            // 限制最大读数，如果超过最后一次大于0读数的N倍，不读取（最后一次读数为0时不作为比较基准）
            if (PA_total_cleanMap.containsKey(serverName + loopUrl) && PA_total_cleanMap.get(serverName + loopUrl) > 0) {
                if ((Double) obj > PA_total_cleanMap.get(serverName + loopUrl) * PA_TOTAL_TIMES) {
                    // 超出最大读数
                    return;
                } else if ((Double) obj == 0 && PA_total_cleanMap.get(serverName + loopUrl) != 0) {
                    // 读数异常归零
                    return;
                }
            }
            // 限制最小读数，有功功率不应该为负数
            if ((Double) obj < 0) {
                return;
            }
            PA_total_cleanMap.put(serverName + loopUrl, (Double) obj);
        }


        // This check runs after the map update above, so a reading dropped here still becomes the
        // comparison base.
        if (PA_TOTAL.equals(node.getNode()) && "T2/1AL/LSA2".equals(loopUrl)) {
            if ((Double) obj == 98305.5) {
                return;
            }
        }
        Message message = createMessage(serverName, loopUrl, node.getNode());
        process(message, obj.toString().getBytes());
    }

    @Override
    public void send(String serverName, String loopUrl, String node, Object obj) {
        Message message = createMessage(serverName, loopUrl, node);
        process(message, obj.toString().getBytes());
    }

    /**
     * Each key is split at its last slash: "A/B/C" gives loop "A/B" and node "C". Keys must
     * contain a slash, or substring throws.
     */
    public void sendMappingStatus(MappingResponse mappingResponse, String serverName) {
        mappingResponse.forEach((key, value) -> {
            Message message = createMessage(serverName, key.substring(0, key.lastIndexOf("/")), key.substring(key.lastIndexOf("/") + 1));
            process(message, value.toString().getBytes());
        });
    }

    /**
     * The timestamp is taken when the message is created, the database is the project name, and
     * the server name is stored as mac.
     */
    private Message createMessage(String serverName, String loop, String node) {
        // 创建消息
        Message message = new Message();

        // 设置时间
        message.setTimestamp(System.currentTimeMillis());

        // 设置数据库
        message.setDb(systemConfig.getProjectName());

        // 设置mac
        message.setMac(serverName);

        // 设置回路和节点
        if ("".equals(loop)) {
            // With an empty loop, the node path supplies it: "L/N" gives loop L and node N, and
            // "X/L/N" skips X. Other shapes keep the empty loop and the whole node.
            String[] split = node.split("/");
            if (split.length == 2) {
                message.setLoop(split[0]);
                message.setNode(split[1]);
            } else if (split.length == 3) {
                message.setLoop(split[1]);
                message.setNode(split[2]);
            } else {
                message.setLoop(loop);
                message.setNode(node);
            }
        } else {
            message.setLoop(loop);
            message.setNode(node);
        }
        return message;
    }

    /**
     * Returns the message as rebuilt by InfluxService, even when it is not buffered.
     */
    public Message process(Message message, byte[] body) {
        // 设置值
        message = influxService.process(message, body);

        // 存入缓存，或者存入队列
        String db = dbService.getAndSave(message.getDb());

        // putIfAbsent returns null when it inserted the new list, so the stored list is read back;
        // otherwise the existing list is used.
        List<Message> messages = messageMap.putIfAbsent(db, emptyMsgList());
        if (messages == null) {
            messages = messageMap.get(db);
        }

        if (messages.size() >= batchSaveSize) {
            // 多个线程会不断把消息加入到同一个列表中，这里需要立刻封存列表，防止列表不断增长，永远批量保存不了
            // 批量保存加锁
            synchronized (db.intern()) {
                // Checked again under the lock, because another thread may have flushed the list
                // already. intern makes equal names share one lock.
                if (messageMap.get(db).size() >= batchSaveSize) {
                    batchSave(db);
                }
            }
            // 已保存的消息已从列表移除，取当前列表
            messages = messageMap.get(db);
        }

        // 过滤null值
        if (message.getValue().getDoubleValue() != null) {
            // Readings that have only a string or JSON value never reach batchSave.
            messages.add(message);
        }

        return message;
    }

    /**
     * 定时提交
     */
    @PostConstruct
    public void startInterval() {
        // One thread, every 10 s, flushes each database whose last save is at least maxInterval
        // (120 s) old, under the same lock as process. Empty lists are passed through, and
        // batchSave returns on them.
        ScheduledExecutorService executorService = new ScheduledThreadPoolExecutor(1, r -> new Thread(r, "influx定时存储"));
        executorService.scheduleWithFixedDelay(() -> {
            try {
                messageMap.forEach((db, v) -> {
                    if (isExpire(db)) {
                        synchronized (db.intern()) {
                            batchSave(db);
                        }
                    }
                });
            } catch (Exception e) {
                // Catching here keeps the fixed-delay task running, because an uncaught exception
                // would cancel all later runs.
                e.printStackTrace();
            }
        }, 10, 10, TimeUnit.SECONDS);
    }

    private List<Message> emptyMsgList() {
        // The spare capacity beyond batchSaveSize lets the list grow between flushes without
        // resizing. The synchronized wrapper lets many threads add at once.
        return Collections.synchronizedList(new ArrayList<>(batchSaveSize + 100));
    }

    /**
     * A copy of the list is written, then just the written messages are removed from its head, so
     * messages added meanwhile stay for the next save and a failed write keeps them all. Callers
     * hold the db lock. Then the save time is recorded.
     */
    private void batchSave(String db) {
        List<Message> list = messageMap.get(db);
        List<Message> messages = new ArrayList<>(list);
        influxService.batchSave(db, messages);
        // Locks the same monitor the wrapper uses, so no add can interleave with the clear.
        synchronized (list) {
            list.subList(0, messages.size()).clear();
        }
        lastSaveTime.put(db, System.currentTimeMillis());
    }

    private boolean isExpire(String db) {
        Long last = lastSaveTime.get(db);
        // A database that was never saved counts from time zero, so the next scheduler run flushes
        // it. For example, a save 100 s ago is not due yet, and one 125 s ago is.
        return System.currentTimeMillis() - (last == null ? 0 : last) >= TimeUnit.SECONDS.toMillis(maxInterval);
    }
}
