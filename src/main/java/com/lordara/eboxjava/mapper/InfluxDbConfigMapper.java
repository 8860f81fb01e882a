/*
 * Marked with MyBatis @Mapper, it gives BaseMapper CRUD operations for InfluxDbConfig entities.
 */
package com.lordara.eboxjava.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.lordara.eboxjava.entity.InfluxDbConfig;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface InfluxDbConfigMapper extends BaseMapper<InfluxDbConfig> {
}
