/*
 * One row of a per-device node table: where the value starts, how much data it spans, its type,
 * its scale coefficient and an optional script.
 */
package com.lordara.eboxjava.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import lombok.Data;

/**
 * 设备节点表(每个设备一张表)的一行
 */
@Data
public class RequestNode {

    @TableId(type = IdType.AUTO)
    private Integer id;

    private String node;

    /**
     * Backquoted because desc is an SQL keyword and would break generated statements.
     */
    @TableField("`desc`")
    private String desc;

    /**
     * Start address of the value, stored as a hex string.
     */
    private String startHex;

    private Integer dataLen;

    private DataType type;

    private Double coefficient;

    private String scriptFunc;

    private Integer enable;

    /**
     * Backquoted because groups is a reserved word in MySQL.
     */
    @TableField("`groups`")
    private Integer groups;
}
