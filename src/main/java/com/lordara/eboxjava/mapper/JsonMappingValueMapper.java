/*
 * MyBatis-Plus mapper with only inherited BaseMapper operations for JsonMappingValue.
 */
package com.lordara.eboxjava.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.lordara.eboxjava.entity.JsonMappingValue;

public interface JsonMappingValueMapper extends BaseMapper<JsonMappingValue> {
}
