/*
 * MyBatis-Plus mapper giving inherited BaseMapper CRUD operations for AlarmTemplateDevice
 * entities.
 */
package com.lordara.eboxjava.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.lordara.eboxjava.entity.AlarmTemplateDevice;

public interface AlarmTemplateDeviceMapper extends BaseMapper<AlarmTemplateDevice> {
}
