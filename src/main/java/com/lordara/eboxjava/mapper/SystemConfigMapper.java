package com.lordara.eboxjava.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.lordara.eboxjava.entity.SystemConfig;

/**
 * <p>
 * 系统配置 Mapper 接口
 * </p>
 *
 */
public interface SystemConfigMapper extends BaseMapper<SystemConfig> {

}
