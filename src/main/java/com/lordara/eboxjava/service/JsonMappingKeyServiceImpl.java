package com.lordara.eboxjava.service;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.lordara.eboxjava.entity.JsonMappingKey;
import com.lordara.eboxjava.mapper.JsonMappingKeyMapper;

import java.util.List;

import org.springframework.stereotype.Service;

/**
 * <p>
 * json_mapping_key 服务实现类
 * </p>
 */
@Service
public class JsonMappingKeyServiceImpl extends ServiceImpl<JsonMappingKeyMapper, JsonMappingKey> implements JsonMappingKeyService {

    /**
     * 所有映射组, 各带本组的映射值
     */
    @Override
    public List<JsonMappingKey> listDetail() {
        return baseMapper.list();
    }
}
