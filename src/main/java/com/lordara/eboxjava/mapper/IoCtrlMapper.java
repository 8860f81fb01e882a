package com.lordara.eboxjava.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.lordara.eboxjava.ctrl.IoCtrl;

/**
 * <p>
 * io请求下发 Mapper 接口
 * </p>
 *
 */
public interface IoCtrlMapper extends BaseMapper<IoCtrl> {

}
