/*
 * Holds three nullable Integer fields; Lombok @Data generates their accessors, equals, hashCode
 * and toString.
 */
package com.lordara.eboxjava.modbus.request;

import lombok.Data;

@Data
public class RequestBase {
    protected Integer addr;

    protected Integer len;

    protected Integer unitId;

}
