package com.lordara.eboxjava.ctrl;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import lombok.Data;

/**
 * 按服务名与 PLC id 查找的线圈控制: 向 stationId 的 statusIndex 线圈写开/关
 */
@Data
public class ChCtrl {

    @TableId(type = IdType.AUTO)
    private Integer id;

    private String serverName;

    private String plcId;

    private Integer stationId;

    /**
     * 线圈地址
     */
    private Integer statusIndex;

    private String loopUrl;

    private String node;
}
