/*
 * Standard IService contract for Meter entities, with no methods added.
 */
package com.lordara.eboxjava.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.lordara.eboxjava.entity.Meter;

public interface MeterService extends IService<Meter> {
}
