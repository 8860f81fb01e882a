/*
 * Links one status bit of a station on a named server to a loop URL and node, with an optional
 * control bit.
 */
package com.lordara.eboxjava.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import lombok.Data;

/**
 * IO 点: 某服务某站号状态位 statusIndex 对应 loopUrl + node
 */
@Data
public class Io {

    @TableId(type = IdType.AUTO)
    private Integer id;

    private String serverName;

    private Integer stationId;

    /**
     * Position of this point's bit in the values read back for the station.
     */
    private Integer statusIndex;

    /**
     * 控制位下标, 为空表示不可控制
     */
    private Integer ctrlIndex;

    private String loopUrl;

    private String node;
}
