/*
 * Holds one node's energy reading, filled by Gson from the gateway energy response; Lombok
 * generates the accessors.
 */
package com.lordara.eboxjava.thirdPartyApi.fanlian.entity;

import java.util.Date;
import java.util.List;

import lombok.Data;

@Data
public class FanlianEnergy {
    //网关MAC
    private String gatewayMac;
    //组号 hex
    private String groupCode;
    //节点MAC(节点地址，用于区分网络中的设备) hex
    private String nodeMac;
    //能耗时间
    private Date energyTime;
    //能耗数据
    private List<Double> energyData;
}
