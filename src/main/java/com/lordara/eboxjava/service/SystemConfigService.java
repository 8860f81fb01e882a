package com.lordara.eboxjava.service;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.lordara.eboxjava.entity.SystemConfig;
import com.lordara.eboxjava.mapper.SystemConfigMapper;

import org.springframework.stereotype.Service;

/**
 * 系统配置项 服务层接口
 *
 */
@Service
public class SystemConfigService extends ServiceImpl<SystemConfigMapper, SystemConfig> {

}
