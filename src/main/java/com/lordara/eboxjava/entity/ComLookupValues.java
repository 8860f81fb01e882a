/*
 * Maps a row of com_lookup_values, the system code table: each entry pairs a lookup type and value
 * with a meaning and description, and adds five spare attribute columns, audit fields and a sort
 * order.
 */
package com.lordara.eboxjava.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import com.fasterxml.jackson.annotation.JsonFormat;
import lombok.Data;

import java.io.Serializable;
import java.util.Date;

import org.springframework.format.annotation.DateTimeFormat;

/**
 * 系统码值表
 */
@Data
@TableName("com_lookup_values")
public class ComLookupValues implements Serializable {

    /**
     * Primary key, left null on insert and filled by the database's auto-increment.
     */
    @TableId(type = IdType.AUTO)
    private Long lookupId;

    /** 码值类型 **/
    private String lookupType;

    /** 码值 **/
    private String lookupValue;

    /**含义 **/
    private String meaning;

    /** 码值描述 **/
    private String description;

    /** 预留字段1 **/
    private String attribute1;

    /** 预留字段2 **/
    private String attribute2;

    /** 预留字段3 **/
    private String attribute3;

    /** 预留字段4 **/
    private String attribute4;

    /** 预留字段5 **/
    private String attribute5;

    /** 创建人id **/
    private Long createdBy;

    /** 最后修改人 **/
    private Long lastUpdatedBy;

    /** 创建时间 **/
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    @DateTimeFormat(pattern="yyyy-MM-dd HH:mm:ss")
    private Date creationDate;

    /**
     * Last update time, written to JSON and bound from request parameters in the same yyyy-MM-dd
     * HH:mm:ss pattern as creationDate.
     */
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    @DateTimeFormat(pattern="yyyy-MM-dd HH:mm:ss")
    private Date lastUpdatedDate;

    /** 顺序 **/
    private Integer sort;
}
