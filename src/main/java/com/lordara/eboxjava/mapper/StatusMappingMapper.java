package com.lordara.eboxjava.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.lordara.eboxjava.entity.StatusMapping;

/**
 * <p>
 * 状态映射 Mapper 接口
 * </p>
 *
 */
public interface StatusMappingMapper extends BaseMapper<StatusMapping> {

}
