/*
 * MyBatis-Plus mapper with only inherited BaseMapper operations for Meter entities.
 */
package com.lordara.eboxjava.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.lordara.eboxjava.entity.Meter;

public interface MeterMapper extends BaseMapper<Meter> {
}
