package com.lordara.eboxjava.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import lombok.Data;

import java.math.BigDecimal;

/**
 * 数据过滤规则, 按 node 生效
 */
@Data
public class DataFiltering {

    @TableId(type = IdType.AUTO)
    private Integer id;

    private String node;

    /**
     * "Increment" 或 "Threshold_Value"
     */
    private String filterType;

    /**
     * Increment: 本次值不得超过上次值的倍数, 为空时取默认 5
     */
    private Double multiple;

    /**
     * Threshold_Value: 上限(含), 为空不限
     */
    private BigDecimal max;

    /**
     * Threshold_Value: 下限(含), 为空不限
     */
    private BigDecimal min;
}
