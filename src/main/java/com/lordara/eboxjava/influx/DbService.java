/*
 * Keeps a concurrent set of the database names seen so far. The first time getAndSave meets a
 * name, it records it and calls InfluxDbResource.change. That call notifies InfluxConfig, which
 * then registers a client bean for the name.
 */
package com.lordara.eboxjava.influx;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Resource;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Service;

/**
 * 获取数据库
 */
@Service
@ConditionalOnProperty(name = "local.message.enable", havingValue = "true")
public class DbService {

    @Resource
    private InfluxDbResource influxDbResource;

    /**
     * key： 数据库名字
     */
    private Set<String> dbNames = ConcurrentHashMap.newKeySet();

    public Boolean getByDb(String db) {
        return dbNames.contains(db);
    }

    public List<String> allDb() {
        // Returns a copy, so callers can iterate it while other threads add names.
        return new ArrayList<>(dbNames);
    }

    /**
     * todo 考虑多线程的问题，创建influxdb bean加锁
     */
    public String getAndSave(String db) {
        // Known names return at once, so change fires only for a new name.
        if (!getByDb(db)) {
            dbNames.add(db);
            influxDbResource.change();
        }
        return db;
    }
}
