/*
 * Spring service giving MyBatis-Plus CRUD operations on AlarmTemplateDeviceN records through
 * AlarmTemplateDeviceNMapper, with no methods of its own.
 */
package com.lordara.eboxjava.service;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.lordara.eboxjava.entity.AlarmTemplateDeviceN;
import com.lordara.eboxjava.mapper.AlarmTemplateDeviceNMapper;

import org.springframework.stereotype.Service;

@Service
public class AlarmTemplateDeviceNService extends ServiceImpl<AlarmTemplateDeviceNMapper, AlarmTemplateDeviceN> {
}
