/*
 * Builds waiting-room keys for serial requests and responses from station number and function
 * code, so a response finds its waiting request when the two keys are equal. Only these two values
 * form the key, so two outstanding requests with the same station and function code give equal
 * keys.
 */
package com.lordara.eboxjava.rtu;

import com.lordara.eboxjava.proto.Response;
import com.lordara.eboxjava.rtu.request.RtuRequestBase;
import com.lordara.eboxjava.rtu.request.RtuRequestBody;
import com.lordara.eboxjava.rtu.response.RtuResponse;

import lombok.Value;

/**
 * 按站号和功能码生成等候室的键, 请求和响应各自生成, 相等即匹配
 */
public class SerialWaitingRoomKeyFactory {

    public WaitingRoomKey createWaitingRoomKey(RtuRequestBody requestBody) {
        RtuRequestBase request = requestBody.getRequest();
        return new SerialWaitingRoomKey(request.getUnitId(), request.getFuncCode());
    }

    /**
     * 不是 RTU 响应时返回 null, 等候室丢弃该响应
     */
    public WaitingRoomKey createWaitingRoomKey(Response response) {
        if (response instanceof RtuResponse) {
            RtuResponse rtuResponse = (RtuResponse) response;
            return new SerialWaitingRoomKey(rtuResponse.getUnitId(), rtuResponse.getFuncCode());
        }
        return null;
    }

    @Value
    static class SerialWaitingRoomKey implements WaitingRoomKey {
        Integer unitId;
        Integer funcCode;
    }
}
