/*
 * One measurement read from InfluxDB, identified by database, MAC, loop, node and topic, with its
 * timestamp and value.
 */
package com.lordara.eboxjava.influx;

import java.io.Serializable;

import lombok.Data;

/**
 * 从 influxdb 读出的一条测点数据
 */
@Data
public class Message implements Serializable {

    private String db;

    private String mac;

    private String loop;

    private String node;

    private String topic;

    private Long timestamp;

    private MessageValue value;
}
