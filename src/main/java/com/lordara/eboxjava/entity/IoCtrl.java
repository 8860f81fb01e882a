/*
 * MyBatis-Plus entity for one box controller row, linking a station box and server to a bit index
 * in the status bits, along with the loop address, pin name, action name and publish name it
 * carries.
 */
package com.lordara.eboxjava.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import lombok.Data;

/**
 * 盒子控制器表实体类
 */
@Data
public class IoCtrl {
    @TableId(type = IdType.AUTO)
    private Integer id;
    /**
     * 串口连接的工位盒子号
     */
    private Integer stationId;
    /**
     * 所属服务器名称
     */
    private String serverName;
    /**
     * 该控制器所在相位的bin位下标
     */
    private Integer statusIndex;

    /**
     * Io对应的回环路地址
     */
    private String loopUrl;
    /**
     * ioCtrl对应的管脚名
     */
    private String node;
    /**
     * 控制动作名
     */
    private String actionDesc;
    /**
     * 发布名称
     */
    private String publishData;
}
