/*
 * Builds API results with code 200 or 500, a message, and a map of named data entries filled
 * through chained addData calls.
 */
package com.lordara.eboxjava.util;

import java.util.HashMap;
import java.util.Map;

import lombok.Data;

/**
 * 告警与通用接口的返回, 数据放在 data 下
 */
@Data
public class JsonResult {

    private static final int COMMON_SUCCESS_CODE = 200;
    private static final int COMMON_FAILED_CODE = 500;

    private int code;
    private String msg;
    /**
     * Each result starts with its own empty map, so addData can be called right after success or
     * fail.
     */
    private Map<String, Object> data = new HashMap<>();

    public static JsonResult success() {
        JsonResult result = new JsonResult();
        result.setCode(COMMON_SUCCESS_CODE);
        return result;
    }

    public static JsonResult fail(String msg) {
        JsonResult result = new JsonResult();
        result.setCode(COMMON_FAILED_CODE);
        result.setMsg(msg);
        return result;
    }

    public static JsonResult result(Boolean b, String msg, String errMsg) {
        // Boolean.TRUE.equals counts null as failure, so a null b gives the 500 result carrying
        // errMsg.
        if (Boolean.TRUE.equals(b)) {
            JsonResult result = success();
            result.setMsg(msg);
            return result;
        }
        return fail(errMsg);
    }

    public JsonResult addData(String key, Object value) {
        data.put(key, value);
        // Returns this so calls chain, for example success().addData("a", 1).addData("b", 2).
        return this;
    }
}
