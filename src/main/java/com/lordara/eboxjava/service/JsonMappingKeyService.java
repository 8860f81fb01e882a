/*
 * Service contract for JsonMappingKey rows that adds listDetail beside the standard IService
 * operations.
 */
package com.lordara.eboxjava.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.lordara.eboxjava.entity.JsonMappingKey;

import java.util.List;

public interface JsonMappingKeyService extends IService<JsonMappingKey> {
    List<JsonMappingKey> listDetail();
}
