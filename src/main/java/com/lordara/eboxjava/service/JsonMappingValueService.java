package com.lordara.eboxjava.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.lordara.eboxjava.entity.JsonMappingValue;

/**
 * <p>
 * json_mapping_value 服务类
 * </p>
 */
public interface JsonMappingValueService extends IService<JsonMappingValue> {

}
