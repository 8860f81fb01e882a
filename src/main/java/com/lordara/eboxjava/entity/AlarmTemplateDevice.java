/*
 * Maps one alarm rule template, with one of its conditions, to a loop within a project, plus the
 * loop's name and code and audit fields; with no @TableName, MyBatis-Plus derives the table name
 * from the class name.
 */
package com.lordara.eboxjava.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import lombok.Data;

import java.io.Serializable;
import java.util.Date;

/**
 * 模板与回路
 */
@Data
public class AlarmTemplateDevice implements Serializable {

    /**
     * Left null on insert so the database auto-increment assigns it.
     */
    @TableId(type = IdType.AUTO)
    private Long id ;

    /** 规则模板ID **/
    private Long templateId;

    /** 项目ID **/
    private Long projectId;

    /** 条件ID **/
    private Long conditionId;

    /** 回路ID **/
    private Long loopId;

    /** 回路名称 **/
    private String loopName;

    /** 回路编码 **/
    private String loopUrl;

    private Long createdBy;

    private Date creationDate;

    private Long lastUpdatedBy;

    private Date lastUpdatedDate;

    private static final long serialVersionUID = 1L;
}
