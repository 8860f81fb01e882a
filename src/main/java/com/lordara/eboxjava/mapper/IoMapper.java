package com.lordara.eboxjava.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.lordara.eboxjava.entity.Io;

/**
 * io对应的mapper
 */
public interface IoMapper extends BaseMapper<Io> {

}
