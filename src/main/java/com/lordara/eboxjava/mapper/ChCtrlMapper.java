package com.lordara.eboxjava.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.lordara.eboxjava.ctrl.ChCtrl;

/**
 * @Description :  ChCtrl
 */
public interface ChCtrlMapper extends BaseMapper<ChCtrl> {

}
