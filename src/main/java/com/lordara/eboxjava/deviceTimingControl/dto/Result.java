/*
 * Generic reply from the platform API, holding a status code, a message and a typed data payload.
 */
package com.lordara.eboxjava.deviceTimingControl.dto;

import lombok.Data;

/**
 * 平台接口的返回
 */
@Data
public class Result<T> {
    private int code;
    private String msg;
    private T data;
}
