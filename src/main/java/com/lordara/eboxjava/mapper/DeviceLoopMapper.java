package com.lordara.eboxjava.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.lordara.eboxjava.deviceTimingControl.dto.DeviceLoop;

import java.util.List;

/**
 * MyBatis-Plus mapper for DeviceLoop, with one extra query for loop devices.
 */
public interface DeviceLoopMapper extends BaseMapper<DeviceLoop> {
    //查询回路中除了当前id的其他设备：exceptId:设备id;loopId:回路id;types:回路类型
    List<DeviceLoop> queryDeviceListExclude(Long exceptId,Long loopId,String types);
}
