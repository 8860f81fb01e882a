/*
 * View object for a configured server: its address and port, protocol, enabled and online flags,
 * and the stations under it.
 */
package com.lordara.eboxjava.vo;

import com.lordara.eboxjava.entity.ServerConfig;

import java.util.List;

import lombok.Data;

/**
 * 服务及其下的站
 */
@Data
public class ServerVO {
    private Integer id;
    private String name;
    private String ip;
    private String mac;
    private Integer serverPort;
    private Integer enable;
    private ServerConfig.Proto proto;
    private Boolean online;
    private List<StationVO> stations;
}
