/*
 * One InfluxDB connection per row, holding its URL, credentials and database name.
 */
package com.lordara.eboxjava.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import lombok.Data;

/**
 * InfluxDB 连接配置, 每行一个连接
 */
@Data
public class InfluxDbConfig {

    @TableId(type = IdType.AUTO)
    private Long id;

    private String url;

    private String username;

    private String password;

    /**
     * Database selected on that connection.
     */
    private String dbName;
}
