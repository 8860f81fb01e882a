/*
 * Lists, creates and drops per-template node tables in the config data source, taking the table
 * name straight from the request. Each of these endpoints first checks the name against a pattern.
 * If the name does not match, the endpoint returns a failure response without touching the
 * database.
 */
package com.lordara.eboxjava.api;

import com.lordara.eboxjava.config.DataSource;
import com.lordara.eboxjava.config.DataSourcesType;
import com.lordara.eboxjava.mapper.ModbusNodeMapper;
import com.lordara.eboxjava.util.Response;

import java.util.regex.Pattern;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/template")
@DataSource(dataSource = DataSourcesType.EBOX_CONFIG)
public class TemplateController {
    /**
     * 表名只能作标识符拼入 SQL, 故只收字母、数字和下划线
     */
    private static final Pattern TABLE_NAME = Pattern.compile("\\w+");
    /**
     * Its list, createTable and dropTable calls receive the raw table name, so the invalid check
     * must run before each of them.
     */
    private final ModbusNodeMapper modbusNodeMapper;

    @GetMapping("/find")
    public Response<?> find(String table){
        if (invalid(table)) {
            return Response.failed("表名不合法");
        }
        return Response.success(modbusNodeMapper.list(table));
    }

    @PostMapping("/drop")
    public Response<?> drop(String table){
        if (invalid(table)) {
            return Response.failed("表名不合法");
        }
        return Response.success(modbusNodeMapper.dropTable(table));
    }

    @PostMapping("/create")
    public Response<?> create(String table){
        if (invalid(table)) {
            return Response.failed("表名不合法");
        }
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

    /**
     * Rejects null and empty names, because the pattern needs at least one character and matches()
     * must cover the whole string. For example, node_1 passes while node-1 or a;b fails.
     */
    private static boolean invalid(String table) {
        return table == null || !TABLE_NAME.matcher(table).matches();
    }

    public TemplateController(final ModbusNodeMapper modbusNodeMapper) {
        this.modbusNodeMapper = modbusNodeMapper;
    }
}
