package com.lordara.eboxjava.modbus;

import java.util.HashMap;

/**
 * 为了统一发布格式, 解析完状态位后将其包在一个Map对象中
 */
public class IoResponse extends HashMap<String, Object> {
}
