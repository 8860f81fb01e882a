/*
 * Spring service giving MyBatis-Plus generic CRUD and query methods for AlarmTemplateCondition
 * records through AlarmTemplateConditionMapper, with no methods of its own.
 */
package com.lordara.eboxjava.service;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.lordara.eboxjava.entity.AlarmTemplateCondition;
import com.lordara.eboxjava.mapper.AlarmTemplateConditionMapper;

import org.springframework.stereotype.Service;

@Service
public class AlarmTemplateConditionService extends ServiceImpl<AlarmTemplateConditionMapper, AlarmTemplateCondition> {

}
