/*
 * Marked with MyBatis @Mapper, it serves JsonMappingKey entities and adds a no-argument list query
 * alongside BaseMapper CRUD.
 */
package com.lordara.eboxjava.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.lordara.eboxjava.entity.JsonMappingKey;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface JsonMappingKeyMapper extends BaseMapper<JsonMappingKey> {
    List<JsonMappingKey> list();
}
