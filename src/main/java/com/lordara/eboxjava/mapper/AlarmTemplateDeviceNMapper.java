/*
 * MyBatis-Plus mapper giving inherited BaseMapper CRUD operations for AlarmTemplateDeviceN
 * entities.
 */
package com.lordara.eboxjava.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.lordara.eboxjava.entity.AlarmTemplateDeviceN;

public interface AlarmTemplateDeviceNMapper extends BaseMapper<AlarmTemplateDeviceN> {
}
