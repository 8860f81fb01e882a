/*
 * Holds one condition row linked to its template through templateId, mapped by MyBatis-Plus with
 * Lombok-generated accessors.
 */
package com.lordara.eboxjava.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import lombok.Data;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

@Data
public class AlarmTemplateCondition implements Serializable {
    private static final long serialVersionUID = 5152466104198525656L;
    /**
     * The id is assigned by the caller, as for templates.
     */
    @TableId(type = IdType.INPUT)
    private Long conditionId;
    private String conditionName;
    private Long templateId;
    private String judgmentMode;
    private Integer duration;
    private String source;
    /**
     * MyBatis-Plus leaves this field out of generated SQL, so its value has to be set apart from
     * the table mapping.
     */
    @TableField(exist = false)
    private String sourceText;
    private String judgmentConditions;
    private BigDecimal numericValue;
    private String unit;
    /**
     * Unlike the template's audit fields, these have no defaults and stay null until set.
     */
    private Long createdBy;
    private Date creationDate;
    private Long lastUpdatedBy;
    private Date lastUpdatedDate;
    /**
     * This field is also excluded from the table, so a count stored here is not persisted.
     */
    @TableField(exist = false)
    private Integer deviceCount;
}
