/*
 * Device-initiated frame, parsed with the RTU response layout by the superclass. getRequestBase
 * copies the frame's station and function code into a request object so the frame can be matched
 * against a request.
 */
package com.lordara.eboxjava.passivetcp.response;

import com.lordara.eboxjava.passivetcp.request.PassiveTcpRequestBase;
import com.lordara.eboxjava.rtu.response.RtuResponse;

/**
 * 设备主动上报的帧, 与 RTU 响应同样布局: 站号(1) 功能码(1) 字节数(1) 数据 CRC(2)
 */
public class PassiveTcpResponse extends RtuResponse {

    public PassiveTcpResponse(byte[] bytes) {
        super(bytes);
    }

    /**
     * 帧中的站号和功能码, 用来匹配请求
     */
    public PassiveTcpRequestBase getRequestBase() {
        // Only unitId and funcCode are filled in, and every other field keeps its default.
        PassiveTcpRequestBase requestBase = new PassiveTcpRequestBase();
        requestBase.setUnitId(getUnitId());
        requestBase.setFuncCode(getFuncCode());
        return requestBase;
    }
}
