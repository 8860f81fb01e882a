package com.lordara.eboxjava.entity;

/**
 * 用于标注 modbus address 字段含义
 */
public enum DataType {
    /**
     * bin类型
     */
    BIN,
    /**
     * hex类型
     */
    HEX,
    /**
     * 布尔类型
     */
    BOOL,
    /**
     * 字节
     */
    BYTE,
    /**
     * 短整型
     */
    SHORT,
    /**
     * 整型
     */
    INT,
    /**
     * 长整形
     */
    LONG,
    /**
     * 单精度类型
     */
    FLOAT,
    /**
     * 双精度类型
     */
    DOUBLE,
    /**
     * 无符号 short
     */
    U_SHORT,
    /**
     * 无符号 int
     */
    U_INT,
    /**
     * IO 处理类型
     */
    IO,
    /**
     * 仓温类型任务
     */
    TEMPERATURE_ARRAY,
    /**
     * short 按位展开的 bin
     */
    SHORT_BIN,
    /**
     * int 按位展开的 bin
     */
    INT_BIN,
    /**
     * 字节数组
     */
    BYTES,
    /**
     * 高低字交换的单精度
     */
    EXCH_FLOAT,
    /**
     * 高低字交换的整型
     */
    EXCH_INT,
    /**
     * BCD 码
     */
    BCD,
    /**
     * ASCII 字符
     */
    ASCII
}
