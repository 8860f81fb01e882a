/*
 * Binds influx.url, influx.username, influx.password and influx.timeout into a bean.
 */
package com.lordara.eboxjava.influx;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * influxdb 连接配置, timeout 单位秒
 */
@Data
@Component
@ConfigurationProperties(prefix = "influx")
public class InfluxConfigProperties {
    private String url;
    private String username;
    private String password;
    /**
     * Timeout in seconds, and 0 when the property is not set.
     */
    private long timeout;
}
