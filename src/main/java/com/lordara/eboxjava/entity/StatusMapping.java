package com.lordara.eboxjava.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import lombok.Data;

/**
 * 状态映射: 某服务某站号读回的状态值数组中, statusIndex 位对应 loopUrl + node
 */
@Data
public class StatusMapping {

    @TableId(type = IdType.AUTO)
    private Integer id;

    /**
     * 所属服务名称(server_config.name)
     */
    private String serverName;

    private Integer stationId;

    /**
     * IO 或 TEMPERATURE, 按名称存储
     */
    private StatusType type;

    private String loopUrl;

    private String node;

    /**
     * 状态值数组中的下标
     */
    private Integer statusIndex;
}
