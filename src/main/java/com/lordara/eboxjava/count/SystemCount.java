/*
 * Keeps process-wide counts of requests, successful responses, timeouts and parse errors, plus,
 * for each server IP, the station ids that have answered; the fields use atomic and concurrent
 * types so several threads can update them, and Lombok generates their accessors.
 */
package com.lordara.eboxjava.count;

import com.lordara.eboxjava.entity.Station;
import com.lordara.eboxjava.proto.Server;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicInteger;

import lombok.Data;
import org.springframework.stereotype.Component;

@Data
@Component
public class SystemCount {
    // 请求数量
    private AtomicInteger requestCount = new AtomicInteger();
    // 成功响应数量
    private AtomicInteger responseCount = new AtomicInteger();
    // 超时数量
    private AtomicInteger timeoutCount = new AtomicInteger();
    // 解析错误数量
    private AtomicInteger resolveErrCount = new AtomicInteger();
    // 成功响应的站号
    private Map<String, Set<Integer>> responseStation = new ConcurrentHashMap<>();

    /**
     * Counts one successful response and records its station under the server's IP.
     */
    public void addResponse(Server server, Station station) {
        responseCount.incrementAndGet();
        String ip = server.getServerConfig().getIp();
        Integer stationId = station.getStationId();
        // putIfAbsent returns null when the new one-element set was stored, so only an existing
        // set needs the add below; e.g. station 3 answering first at an IP stores {3}, and station
        // 5 later makes it {3, 5}.
        Set<Integer> stationIds = responseStation.putIfAbsent(ip, new CopyOnWriteArraySet<Integer>() {{
            add(stationId);
        }});
        if (stationIds != null) {
            stationIds.add(stationId);
        }
    }
}
