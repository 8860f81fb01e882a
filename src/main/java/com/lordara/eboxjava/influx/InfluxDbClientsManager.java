/*
 * Keeps one InfluxDB client per configuration row and writes numeric points through them. At
 * startup it connects every row of the config table; when a connection cannot be created, a task
 * on its own thread pool retries that row every 10 seconds. Later calls open missing clients on
 * demand by config id. All of these share influxDBMap: single-config writes and queries use the
 * client for one id, saveAll writes to every client in the map, and closeAll closes them all.
 */
package com.lordara.eboxjava.influx;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.lordara.eboxjava.entity.InfluxDbConfig;
import com.lordara.eboxjava.mapper.InfluxDbConfigMapper;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;

import lombok.SneakyThrows;
import org.influxdb.InfluxDB;
import org.influxdb.InfluxDBFactory;
import org.influxdb.dto.Point;
import org.influxdb.dto.Query;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.stereotype.Component;

@Component
public class InfluxDbClientsManager {

    private static final Logger log = LoggerFactory.getLogger(InfluxDbClientsManager.class);


    @Autowired
    private InfluxDbConfigMapper configMapper;

    /**
     * Keyed by config id. Written from the startup thread, from the retry loops on the executor
     * and from getInfluxDBConnection callers, so it is a concurrent map.
     */
    private final Map<Long, InfluxDB> influxDBMap = new ConcurrentHashMap<>();

    private ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor() {
        {
            setCorePoolSize(5);
            setMaxPoolSize(10);
            setQueueCapacity(500);
            setKeepAliveSeconds(60);
            setThreadNamePrefix("indluxDb-connect-thread-pool-");
            initialize();
        }
    };

    /**
     * computeIfAbsent creates and caches the client only on first use of an id. If creation
     * throws, for example for an id with no config row, nothing is stored and the exception
     * reaches the caller.
     */
    public InfluxDB getInfluxDBConnection(Long configId) {
        return influxDBMap.computeIfAbsent(configId, this::createInfluxDBConnection);
    }

    /**
     * Loads the row by id, connects with its URL and credentials, and sets its database as the
     * default for later writes and queries.
     */
    private InfluxDB createInfluxDBConnection(Long configId) {
        InfluxDbConfig config = configMapper.selectById(configId);
        if (config == null) {
            throw new IllegalArgumentException("InfluxDB config not found");
        }

        InfluxDB influxDB = InfluxDBFactory.connect(config.getUrl(), config.getUsername(), config.getPassword());
        influxDB.setDatabase(config.getDbName());
        return influxDB;
    }

    /**
     * Same connection steps for a row that is already loaded, so the startup path avoids a second
     * select per config.
     */
    private InfluxDB createInfluxDBConnection(InfluxDbConfig config) {
        if (config == null) {
            throw new IllegalArgumentException("InfluxDB config not found");
        }

        InfluxDB influxDB = InfluxDBFactory.connect(config.getUrl(), config.getUsername(), config.getPassword());
        influxDB.setDatabase(config.getDbName());
        return influxDB;
    }

    /**
     * Runs once, after configMapper has been injected.
     */
    @PostConstruct
    public void initCreateInfluxDb() {
        // 初始化配置表中的influxDb连接，连接失败时在后台每10秒重试
        configMapper.selectList(new LambdaQueryWrapper<InfluxDbConfig>()).forEach(config -> {
            try {
                influxDBMap.put(config.getId(), createInfluxDBConnection(config));
            } catch (Exception e) {
                // Each config that fails gets its own task, which keeps a pool thread until it
                // connects. Failing configs beyond the core threads wait in the queue until a
                // running task finishes.
                executor.execute(new Runnable() {
                    // Lets the InterruptedException from Thread.sleep leave run() without a checks
                    // clause; an interrupt ends the retry loop.
                    @SneakyThrows
                    @Override
                    public void run() {
                        while (true) {
                            try {
                                // put replaces any client that getInfluxDBConnection created for
                                // this id while the retry was waiting.
                                influxDBMap.put(config.getId(), createInfluxDBConnection(config));
                                break;
                            } catch (Exception ec) {
                                Thread.sleep(10000L);
                            }
                        }
                    }
                });
            }
        });

    }

    /**
     * Returns without writing when configId is null or value is not numeric: "12.5" is written as
     * field val = 12.5, while "abc" writes nothing. The last time() call in the builder sets the
     * point time, so it is timestamp when given, else now, in milliseconds.
     */
    public void insertData(Long configId, String measurement, Map<String, String> tags,
                           String value, Long timestamp) {
        if (configId == null) {
            return;
        }
        Double valueDouble = null;
        try { // 无法解析
            valueDouble = Double.parseDouble(value);
        } catch (Exception e) {
            return;
        }
        InfluxDB influxDB = getInfluxDBConnection(configId);
        Point point = Point.measurement(measurement).//指定表名
                time(System.currentTimeMillis(), TimeUnit.MILLISECONDS). //指定当前时间
                tag(tags). //设置标签，tag是有索引的，这能根据tag中的值来快速检索
                addField("val", valueDouble).//设置值，field不是有索引的，如果要根据值检索需要用正则
                time(null != timestamp ? timestamp : System.currentTimeMillis(), TimeUnit.MILLISECONDS).
                        build();
        influxDB.write(point);
    }

    /**
     * Wraps code and node into the tag map and delegates.
     */
    public void saveAll(String measurement, String code, String node, String value, Long timestamp) {
        Map<String, String> tags = new HashMap<>();
        tags.put("code", code);
        tags.put("node", node);
        saveAll(measurement, tags, value, timestamp);
    }
    /**
     * Builds one point and writes it to every client already in the map, without opening new ones;
     * with an empty map nothing is written. A client whose write throws is logged and skipped, so
     * the others still receive the point.
     */
    public void saveAll(String measurement, Map<String, String> tags, String value, Long timestamp) {
        Double valueDouble = null;
        try { // 无法解析
            valueDouble = Double.parseDouble(value);
        } catch (Exception e) {
            return;
        }
        Point point = Point.measurement(measurement).//指定表名
                tag(tags). //设置标签，tag是有索引的，这能根据tag中的值来快速检索
                addField("val", valueDouble).//设置值，field不是有索引的，如果要根据值检索需要用正则
                time(null != timestamp ? timestamp : System.currentTimeMillis(), TimeUnit.MILLISECONDS).
                build();
        influxDBMap.forEach((k, v) -> {
            try {
                v.write(point);
            } catch (Exception e) {
                log.error(e.toString());
            }
        });
    }
    /**
     * Writes value as a string field under the given field name, stamped with the current time.
     */
    public void insertData(Long configId, String measurement,String field, String value) {
        InfluxDB influxDB = getInfluxDBConnection(configId);
        Point point = Point.measurement(measurement).
                time(System.currentTimeMillis(), TimeUnit.MILLISECONDS).
                addField(field, value).
                build();
        influxDB.write(point);
    }

    /**
     * Writes a prebuilt point to the client for configId; a null id is ignored.
     */
    public void insertData(Long configId, Point point) {
        if (configId == null) {
            return;
        }
        InfluxDB influxDB = getInfluxDBConnection(configId);
        if (influxDB == null) {
            try {
                influxDB = createInfluxDBConnection(configId);
                influxDBMap.put(configId, influxDB);
            } catch (Exception e) {
                return;
            }
        }
        influxDB.write(point);
    }

    /**
     * Runs the query on the config's client and returns the result list rendered as text.
     */
    public String queryData(Long configId, Query query) {
        InfluxDB influxDB = getInfluxDBConnection(configId);
        return influxDB.query(query).getResults().toString();
    }

    /**
     * Closes each client but leaves it in the map, so getInfluxDBConnection will return the closed
     * instance afterwards.
     */
    public void closeAll() {
        influxDBMap.values().forEach(InfluxDB::close);
    }
}
