package com.lordara.eboxjava.service;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.lordara.eboxjava.entity.Meter;
import com.lordara.eboxjava.mapper.MeterMapper;

import org.springframework.stereotype.Service;

/**
 * <p>
 * meter 服务实现类
 * </p>
 */
@Service
public class MeterServiceImpl extends ServiceImpl<MeterMapper, Meter> implements MeterService {

}
