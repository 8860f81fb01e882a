/*
 * Holds one alarm template row as a MyBatis-Plus entity; Lombok's @Data generates its getters,
 * setters, equals, hashCode and toString.
 */
package com.lordara.eboxjava.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import lombok.Data;

import java.io.Serializable;
import java.util.Date;

@Data
public class AlarmTemplate implements Serializable {
    private static final long serialVersionUID = -4715935032944871093L;
    /**
     * With IdType.INPUT, MyBatis-Plus uses whatever id the caller sets, so templateId must be
     * assigned before an insert.
     */
    @TableId(type = IdType.INPUT)
    private Long templateId;
    private String eventName;
    private String eventDescription;
    private String level;
    private String eventClass;
    private String alamReason;
    private String suggest;
    private String nameRemarks;
    private String templateGroup;
    private Integer webNotice;
    private Integer wechatNotice;
    private Integer messageNotice;
    private Integer achieve;
    private Integer enable;
    /** 启用截止时间 */
    private Integer enableEndTime;
    private Date defaultEndTime;
    private String judgmentMode;
    /**
     * The audit fields start as -1 and the moment the object was constructed, so a new template
     * carries these values unless they are overwritten.
     */
    private Long createdBy = -1L;
    private Date creationDate = new Date();
    private Long lastUpdatedBy = -1L;
    private Date lastUpdatedDate = new Date();
}
