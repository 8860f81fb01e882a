/*
 * Mapper for SingleIoCtrl entities, annotated @Component, with only inherited BaseMapper
 * operations.
 */
package com.lordara.eboxjava.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.lordara.eboxjava.ctrl.SingleIoCtrl;

import org.springframework.stereotype.Component;

@Component
public interface SingleIoCtrlMapper extends BaseMapper<SingleIoCtrl> {
}
