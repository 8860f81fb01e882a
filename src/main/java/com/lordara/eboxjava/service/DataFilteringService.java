/*
 * Spring service exposing the inherited MyBatis-Plus CRUD operations for DataFiltering records
 * through DataFilteringMapper, unchanged.
 */
package com.lordara.eboxjava.service;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.lordara.eboxjava.entity.DataFiltering;
import com.lordara.eboxjava.mapper.DataFilteringMapper;

import org.springframework.stereotype.Service;

@Service
public class DataFilteringService extends ServiceImpl<DataFilteringMapper, DataFiltering> {
}
