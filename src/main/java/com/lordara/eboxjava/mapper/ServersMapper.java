/*
 * MyBatis-Plus mapper with only inherited BaseMapper operations for ServerConfig entities.
 */
package com.lordara.eboxjava.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.lordara.eboxjava.entity.ServerConfig;

public interface ServersMapper extends BaseMapper<ServerConfig> {

}
