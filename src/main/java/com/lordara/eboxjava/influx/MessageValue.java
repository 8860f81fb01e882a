/*
 * Holds one reading in several forms and chooses one of them as bytes for storage.
 */
package com.lordara.eboxjava.influx;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;

import lombok.Data;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * influxdb 的Value，根据实际数据类型，保存为 Double 或者 JSONObject
 * 所有的数据类型都保存包含数值和字符两种类型，相当于在应用层多了种类型的转换
 */
@Data
public class MessageValue implements Serializable {

    private static final Logger log = LoggerFactory.getLogger(MessageValue.class);

    /**
     * 原始值
     */
    private byte[] originValue;

    /**
     * 原始值的字符串
     */
    private String strValue;

    /**
     * 原始值 double 类型
     */
    private Double doubleValue;

    /**
     * 值的JSON类型
     */
    private JSONObject jsonObject;

    /**
     * 推荐获取值的方法
     *
     * @return 返回理想类型的 byte[] 数值
     */
    public byte[] idealValue() {
        // Priority is double, then JSON, then string, then raw bytes. For example, doubleValue 3.0
        // yields the bytes of "3.0" even when strValue is also set. The bytes use the platform
        // default charset.
        if (doubleValue != null) {
            return doubleValue.toString().getBytes();
        }
        if (jsonObject != null) {
            return jsonObject.toJSONString().getBytes();
        }
        if (strValue != null) {
            return strValue.getBytes();
        }
        // Returns null when all four fields are null.
        return originValue;
    }
}
