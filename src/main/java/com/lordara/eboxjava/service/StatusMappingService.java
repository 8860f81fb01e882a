/*
 * Lists status mappings for one server name and station, split by kind: one method returns IO rows
 * and the other temperature rows, each built as a MyBatis-Plus query of three equality conditions
 * joined with AND.
 */
package com.lordara.eboxjava.service;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.lordara.eboxjava.entity.StatusMapping;
import com.lordara.eboxjava.entity.StatusType;
import com.lordara.eboxjava.mapper.StatusMappingMapper;

import java.util.List;

import org.springframework.stereotype.Service;

/**
 * 状态映射 服务层接口
 *
 */
@Service
public class StatusMappingService extends ServiceImpl<StatusMappingMapper, StatusMapping> {

    /**
     * serverName is compared with the server_name column. The result is limited to one station and to
     * IO rows.
     */
    public List<StatusMapping> listByIoMapping(String serverName, Integer stationId) {
        QueryWrapper<StatusMapping> queryWrapper = new QueryWrapper<>();
        queryWrapper.eq("server_name", serverName);
        // A null serverName or stationId is still bound as an equality, and column = NULL is never
        // true in SQL, so the list comes back empty.
        queryWrapper.eq("station_id", stationId);
        queryWrapper.eq("type", StatusType.IO);
        return this.list(queryWrapper);
    }

    /**
     * Same query as listByIoMapping but with the type set to TEMPERATURE, so for the same
     * arguments the two methods never return the same row.
     */
    public List<StatusMapping> listByTemperatureMapping(String serverName, Integer stationId) {
        QueryWrapper<StatusMapping> queryWrapper = new QueryWrapper<>();
        queryWrapper.eq("server_name", serverName);
        queryWrapper.eq("station_id", stationId);
        queryWrapper.eq("type", StatusType.TEMPERATURE);
        return this.list(queryWrapper);
    }
}
