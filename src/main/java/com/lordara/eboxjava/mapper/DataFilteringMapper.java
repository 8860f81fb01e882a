/*
 * Marked with MyBatis @Mapper, it gives BaseMapper CRUD operations for DataFiltering entities.
 */
package com.lordara.eboxjava.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.lordara.eboxjava.entity.DataFiltering;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface DataFilteringMapper extends BaseMapper<DataFiltering> {
}
