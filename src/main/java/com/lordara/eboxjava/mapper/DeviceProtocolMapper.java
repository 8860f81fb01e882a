package com.lordara.eboxjava.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.lordara.eboxjava.entity.DeviceProtocol;

import org.apache.ibatis.annotations.Mapper;

/**
 * @description 配置协议
 */

@Mapper
public interface DeviceProtocolMapper extends BaseMapper<DeviceProtocol> {
}
