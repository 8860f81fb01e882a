/*
 * Reads Station rows through MyBatis-Plus: the distinct node table names in use, the enabled
 * stations, and a mapper query that returns StationVO objects filtered by a StationVO.
 */
package com.lordara.eboxjava.service;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.lordara.eboxjava.entity.Station;
import com.lordara.eboxjava.mapper.StationMapper;
import com.lordara.eboxjava.vo.StationVO;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

/**
 * 站点
 */
@Service
public class StationService extends ServiceImpl<StationMapper, Station> {

    /**
     * node 表的表名
     *
     * @return 已使用的 node 表的表名
     */
    public List<String> tabList() {
        QueryWrapper<Station> queryWrapper = new QueryWrapper<>();
        // Grouping by node_tab gives one row per distinct value, and only that column is selected,
        // so the Station objects carry nothing but nodeTab.
        queryWrapper.select("node_tab").groupBy("node_tab");
        return this.list(queryWrapper).stream().map(Station::getNodeTab).collect(Collectors.toList());
    }

    public List<Station> enableList(){
        QueryWrapper<Station> queryWrapper = new QueryWrapper<>();
        // Only rows whose enable column equals 1 are returned; any other value counts as disabled.
        queryWrapper.eq("enable", 1);
        return this.list(queryWrapper);
    }

    /**
     * 按 enable、nameSet(服务名集合)等条件查询设备, 带设备协议信息
     */
    public List<StationVO> selectStationList(StationVO station) {
        return baseMapper.selectStationList(station);
    }
}
