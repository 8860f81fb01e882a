package com.lordara.eboxjava.service;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.lordara.eboxjava.entity.JsonMappingRule;
import com.lordara.eboxjava.mapper.JsonMappingRuleMapper;

import org.springframework.stereotype.Service;

/**
 * <p>
 * json_mapping_rule 服务实现类
 * </p>
 */
@Service
public class JsonMappingRuleServiceImpl extends ServiceImpl<JsonMappingRuleMapper, JsonMappingRule> implements JsonMappingRuleService {

}
