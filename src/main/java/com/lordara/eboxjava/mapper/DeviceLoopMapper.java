/*
 * MyBatis-Plus mapper for DeviceLoop entities, inheriting BaseMapper CRUD and adding one custom
 * query with three arguments.
 */
package com.lordara.eboxjava.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.lordara.eboxjava.deviceTimingControl.dto.DeviceLoop;

import java.util.List;

public interface DeviceLoopMapper extends BaseMapper<DeviceLoop> {
    //查询未关联到该模板和条件的回路：templateId:模板id;conditionId:条件id;deviceName:回路名称(可空,模糊匹配)
    List<DeviceLoop> queryDeviceListExclude(Long templateId, Long conditionId, String deviceName);
}
