/*
 * Chainable alarm evaluation state for one loop under a template condition: judgment mode, node,
 * value, trigger flag and stage.
 */
package com.lordara.eboxjava.entity;

import lombok.Data;
import lombok.experimental.Accessors;

import java.io.Serializable;

@Data
@Accessors(chain = true)
public class AlarmVO implements Serializable {

    /**
     * Values for stage; instances start at START.
     */
    public static final Integer START = 0;
    public static final Integer END = 1;

    private Long templateId;

    private Long conditionId;

    /** 判断方式 **/
    private String judgmentMode;

    /** 回路ID **/
    private Long loopId;

    private Integer achieve = 0; // 0: 未触发 ; 1: 已触发

    /** 0:起始阶段  1:结束阶段 **/
    private Integer stage = START;

    /** 节点 **/
    private String node;

    private Double val;
}
