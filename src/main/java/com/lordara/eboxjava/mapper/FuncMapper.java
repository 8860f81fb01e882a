package com.lordara.eboxjava.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.lordara.eboxjava.entity.Func;

/**
 * <p>
 * js寄存器回调方法 Mapper 接口
 * </p>
 *
 */
public interface FuncMapper extends BaseMapper<Func> {

}
