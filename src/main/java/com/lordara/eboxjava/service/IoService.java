/*
 * Spring service over the Io table through MyBatis-Plus, adding two filtered lookups to the
 * inherited generic CRUD methods.
 */
package com.lordara.eboxjava.service;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.lordara.eboxjava.entity.Io;
import com.lordara.eboxjava.mapper.IoMapper;

import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class IoService extends ServiceImpl<IoMapper, Io> {
    /**
     * Both conditions are joined with AND; returns an empty list when nothing matches.
     */
    public List<Io> listByServerStationName(String serverName, Integer stationId){
       return list(new QueryWrapper<Io>().eq("server_name", serverName).eq("station_id", stationId));
    }

    public Io getValidIoById(Integer id){
        // A row whose ctrl_index is null is filtered out, so such an id yields null, just like a
        // missing id.
        return getOne(new QueryWrapper<Io>().eq("id", id).isNotNull("ctrl_index"));
    }
}
