/*
 * Reads request nodes for a given table name through ModbusNodeMapper in the EBOX_CONFIG data
 * source. list, listR and listW each pass the name straight to the matching mapper query and
 * return its result unchanged.
 */
package com.lordara.eboxjava.service;

import com.lordara.eboxjava.config.DataSource;
import com.lordara.eboxjava.config.DataSourcesType;
import com.lordara.eboxjava.entity.RequestNode;
import com.lordara.eboxjava.mapper.ModbusNodeMapper;

import java.util.List;

import org.springframework.stereotype.Service;

@DataSource(dataSource = DataSourcesType.EBOX_CONFIG)
@Service
public class ModbusNodeService {

    private ModbusNodeMapper modbusNodeMapper;

    public ModbusNodeService(ModbusNodeMapper modbusNodeMapper) {
        this.modbusNodeMapper = modbusNodeMapper;
    }

    public List<RequestNode> list(String tab) {
        return modbusNodeMapper.list(tab);
    }

    public List<RequestNode> listR(String tab) {
        return modbusNodeMapper.listR(tab);
    }

    public List<RequestNode> listW(String tab) {
        return modbusNodeMapper.listW(tab);
    }


}
