/*
 * MyBatis-Plus mapper for Station, adding enableList and a selectStationList query that takes a
 * StationVO as its argument.
 */
package com.lordara.eboxjava.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.lordara.eboxjava.entity.Station;
import com.lordara.eboxjava.vo.StationVO;

import java.util.List;

public interface StationMapper extends BaseMapper<Station> {
    List<Station> enableList();

    List<StationVO> selectStationList(StationVO station);
}
