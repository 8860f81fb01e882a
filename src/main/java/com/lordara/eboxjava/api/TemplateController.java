package com.lordara.eboxjava.api;

import com.lordara.eboxjava.config.DataSource;
import com.lordara.eboxjava.config.DataSourcesType;
import com.lordara.eboxjava.mapper.ModbusNodeMapper;
import com.lordara.eboxjava.util.Response;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/template")
@DataSource(dataSource = DataSourcesType.EBOX_CONFIG)
public class TemplateController {
    private final ModbusNodeMapper modbusNodeMapper;

    @GetMapping("/find")
    public Response<?> find(String table){
        return Response.success(modbusNodeMapper.list(table));
    }

    @PostMapping("/drop")
    public Response<?> drop(String table){
        return Response.success(modbusNodeMapper.dropTable(table));
    }

    @PostMapping("/create")
    public Response<?> create(String table){
        return Response.success(modbusNodeMapper.createTable(table));
    }

    @PostMapping("/add")
    public Response<?> add(){
        return null;
    }

    @PostMapping("/delete")
    public Response<?> delete(){
        return null;
    }

    public TemplateController(final ModbusNodeMapper modbusNodeMapper) {
        this.modbusNodeMapper = modbusNodeMapper;
    }
}
