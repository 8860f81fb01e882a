/*
 * Marked with MyBatis @Mapper, it gives BaseMapper CRUD operations for LogInfo entities.
 */
package com.lordara.eboxjava.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.lordara.eboxjava.entity.LogInfo;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface LogMapper extends BaseMapper<LogInfo> {
}
