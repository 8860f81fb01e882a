/*
 * Standard MyBatis-Plus service for LogInfo rows, bound by its annotation to the EBOX_SELF data
 * source; it adds no methods of its own.
 */
package com.lordara.eboxjava.service;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.lordara.eboxjava.config.DataSource;
import com.lordara.eboxjava.config.DataSourcesType;
import com.lordara.eboxjava.entity.LogInfo;
import com.lordara.eboxjava.mapper.LogMapper;

import org.springframework.stereotype.Service;

@Service
@DataSource(dataSource = DataSourcesType.EBOX_SELF)
public class LogService extends ServiceImpl<LogMapper, LogInfo> {
}
