/*
 * Marked with MyBatis @Mapper, it gives BaseMapper CRUD operations for ComLookupValues entities.
 */
package com.lordara.eboxjava.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.lordara.eboxjava.entity.ComLookupValues;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface ComLookupValuesMapper extends BaseMapper<ComLookupValues> {
}
