package com.lordara.eboxjava.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.lordara.eboxjava.ctrl.SimpleCtrl;

/**
 * <p>
 * 简易指令表 Mapper 接口
 * </p>
 *
 */
public interface SimpleCtrlMapper extends BaseMapper<SimpleCtrl> {

}
