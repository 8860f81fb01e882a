package com.lordara.eboxjava.ctrl;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import lombok.Data;

/**
 * <p>
 * 单IO控制请求表
 * </p>
 *
 */
@Data
public class SingleIoCtrl{

    //唯一id
    @TableId(type = IdType.AUTO)
    private Integer id ;

    //工作站
    private Integer stationId ;

    //控制对象的名称
    private String serverName ;

    //状态位点
    private Integer statusIndex ;

    //单元/子域编号
    private String loopUrl ;

    //设备编号
    private String node ;

    //功能码
    private Integer funcCode ;

    //下发数据值
    private String publishData ;
}
