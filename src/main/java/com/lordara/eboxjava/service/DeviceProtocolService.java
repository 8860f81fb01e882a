package com.lordara.eboxjava.service;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.lordara.eboxjava.entity.DeviceProtocol;
import com.lordara.eboxjava.mapper.DeviceProtocolMapper;

import org.springframework.stereotype.Service;

/**
 * 设备协议
 */
@Service
public class DeviceProtocolService extends ServiceImpl<DeviceProtocolMapper, DeviceProtocol> {
}
