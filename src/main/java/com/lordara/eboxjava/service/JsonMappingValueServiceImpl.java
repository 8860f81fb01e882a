package com.lordara.eboxjava.service;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.lordara.eboxjava.entity.JsonMappingValue;
import com.lordara.eboxjava.mapper.JsonMappingValueMapper;

import org.springframework.stereotype.Service;

/**
 * <p>
 * json_mapping_value 服务实现类
 * </p>
 */
@Service
public class JsonMappingValueServiceImpl extends ServiceImpl<JsonMappingValueMapper, JsonMappingValue> implements JsonMappingValueService {

}
