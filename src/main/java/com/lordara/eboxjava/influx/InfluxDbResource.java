/*
 * Connects DbService and InfluxConfig: getAllDb exposes the recorded database names, and change
 * notifies observers so they register the clients that are missing.
 */
package com.lordara.eboxjava.influx;

import java.util.List;
import java.util.Observable;

import javax.annotation.Resource;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

@Component
@ConditionalOnProperty(name = "local.message.enable", havingValue = "true")
public class InfluxDbResource extends Observable {

    @Resource
    private DbService dbService;

    public List<String> getAllDb() {
        return dbService.allDb();
    }

    public void change() {
        // 发生变化，更新influx连接
        setChanged();
        // Without setChanged first, notifyObservers would notify no one.
        notifyObservers();
    }
}
