package com.lordara.eboxjava.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.lordara.eboxjava.entity.JsonMappingRule;

/**
 * <p>
 * json_mapping_rule 服务类
 * </p>
 */
public interface JsonMappingRuleService extends IService<JsonMappingRule> {

}
