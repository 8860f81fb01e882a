/*
 * Reads Func rows from the EBOX_CONFIG data source.
 */
package com.lordara.eboxjava.service;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.lordara.eboxjava.config.DataSource;
import com.lordara.eboxjava.config.DataSourcesType;
import com.lordara.eboxjava.entity.Func;
import com.lordara.eboxjava.mapper.FuncMapper;

import org.springframework.stereotype.Service;

@DataSource(dataSource = DataSourcesType.EBOX_CONFIG)
@Service
public class FuncService extends ServiceImpl<FuncMapper, Func> {

    /**
     * The lookup key is the script_func column, not any other name field.
     */
    public Func getByFuncName(String name) {
        return this.getOne(new QueryWrapper<Func>().eq("script_func", name));
    }

}
