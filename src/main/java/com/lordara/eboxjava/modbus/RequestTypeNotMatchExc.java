/*
 * Unchecked exception with a fixed message reporting a request message type mismatch.
 */
package com.lordara.eboxjava.modbus;

public class RequestTypeNotMatchExc extends RuntimeException{
    public RequestTypeNotMatchExc() {
        super("请求消息类型不匹配");
    }
}
