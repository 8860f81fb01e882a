package com.lordara.eboxjava.rtu.request;

import lombok.Data;

/**
 * 基础Rtu请求
 *
 */
@Data
public class RtuRequestBase {

    /**
     * 从机地址
     */
    private Integer unitId;
    /**
     * 功能码
     */
    private Integer funcCode;
    /**
     * 装置开始地址
     */
    private Integer addr;
    /**
     * 装置所需字节数
     */
    private Integer len;
}
