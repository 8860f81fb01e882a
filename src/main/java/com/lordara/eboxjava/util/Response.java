/*
 * Generic REST result: code 200 with typed data on success, or code 500 with a message and null
 * data on failure.
 */
package com.lordara.eboxjava.util;

import lombok.Data;

/**
 * REST 接口统一返回
 */
@Data
public class Response<T> {

    private static final int COMMON_SUCCESS_CODE = 200;
    private static final int COMMON_FAILED_CODE = 500;

    private int code;
    private String msg;
    private T data;

    public static <T> Response<T> success() {
        // Passes null data on, so the body has a code but no payload.
        return success(null);
    }

    public static <T> Response<T> success(T data) {
        Response<T> response = new Response<>();
        response.setCode(COMMON_SUCCESS_CODE);
        response.setData(data);
        return response;
    }

    public static <T> Response<T> failed(String msg) {
        Response<T> response = new Response<>();
        response.setCode(COMMON_FAILED_CODE);
        response.setMsg(msg);
        return response;
    }
}
