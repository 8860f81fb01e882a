/*
 * Mapper for JsonMappingRule entities, annotated @Component, adding listWithMappings, which takes
 * an Integer rule id.
 */
package com.lordara.eboxjava.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.lordara.eboxjava.entity.JsonMappingRule;

import java.util.List;

import org.springframework.stereotype.Component;

@Component
public interface JsonMappingRuleMapper extends BaseMapper<JsonMappingRule> {
    List<JsonMappingRule> listWithMappings(Integer ruleId);
}
