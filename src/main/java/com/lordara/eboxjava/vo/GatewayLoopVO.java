/*
 * Serializable holder pairing a loop's name and address with its gateway's name; Lombok generates
 * accessors, equals, hashCode and toString.
 */
package com.lordara.eboxjava.vo;

import lombok.Data;

import java.io.Serializable;

@Data
public class GatewayLoopVO implements Serializable {

    /**
     * A fixed value keeps previously serialized instances readable after recompiling; changing it
     * breaks their deserialization.
     */
    private static final long serialVersionUID = -142200122206525927L;

    /**
     * 回路名称
     */
    private String loopName;
    /**
     * 回路地址
     */
    private String loopUrl;
    /**
     * 网关名称
     */
    private String gatewayName;

}
