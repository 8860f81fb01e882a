/*
 * Mapper for RequestNode rows kept in per-device tables, each method taking the table name as an
 * argument, and annotated for the EBOX_CONFIG data source. Besides the read queries, it can drop a
 * table and create an empty one with the node column layout. Both of these insert the name into
 * the SQL text between backticks rather than binding it, so callers must pass a plain table
 * identifier. createTable uses if not exists, so an existing table is left unchanged.
 */
package com.lordara.eboxjava.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.lordara.eboxjava.config.DataSource;
import com.lordara.eboxjava.config.DataSourcesType;
import com.lordara.eboxjava.entity.ControlProtocol;
import com.lordara.eboxjava.entity.RequestNode;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Update;
import org.springframework.stereotype.Repository;

@Mapper
@Repository
@DataSource(dataSource = DataSourcesType.EBOX_CONFIG)
public interface ModbusNodeMapper extends BaseMapper<RequestNode> {
    List<RequestNode> list(String deviceTableName);

    List<RequestNode> listAll(String deviceTableName);
    
    List<RequestNode> selectListByTableName( @Param("tableName") String deviceTableName, @Param("node") RequestNode node);
    List<ControlProtocol> selectControlListByTableName(@Param("tableName")String deviceTableName);

    List<RequestNode> listR(String deviceTableName);

    List<RequestNode> listW(String deviceTableName);

    /**
     * 通过表名删除表
     *
     * @param tableName 表名
     */
    @Update("drop table if exists `${tableName}`")
    Boolean dropTable(@Param("tableName") String tableName);

    /**
     * 按节点表结构建一张空表
     *
     * @param tableName 表名
     */
    @Update("create table if not exists `${tableName}` (id int not null auto_increment, node varchar(64) not null, "
            + "`desc` varchar(255) null, start_hex varchar(8) not null, data_len int not null default 1, type varchar(32) not null, "
            + "coefficient double not null default 1, script_func varchar(128) null, enable int not null default 1, "
            + "`groups` int null, primary key (id)) default charset = utf8mb4")
    Boolean createTable(@Param("tableName") String tableName);

    void deleteByNotInIds(@Param("tableName") String tableName, @Param("ids") List<Integer> ids);
}
