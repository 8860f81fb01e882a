/*
 * MyBatis-Plus mapper for Area entities that adds a no-argument selectAreaList query.
 */
package com.lordara.eboxjava.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.lordara.eboxjava.entity.Area;

import java.util.List;

public interface AreaMapper extends BaseMapper<Area> {
    List<Area> selectAreaList();
}
