/*
 * Holds the unit id, function code, start address and length that PassiveTcpRequestBody.getByte
 * encodes. Lombok @Data adds the setters.
 */
package com.lordara.eboxjava.passivetcp.request;

import lombok.Data;

@Data
public class PassiveTcpRequestBase {
    private Integer unitId;
    private Integer funcCode;
    private Integer addr;
    private Integer len;

    public Integer getUnitId() {
        return unitId;
    }

    public Integer getFuncCode() {
        return funcCode;
    }

    public Integer getAddr() {
        return addr;
    }

    public Integer getLen() {
        return len;
    }
}
