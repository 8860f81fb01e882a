/*
 * Manages server configurations in the EBOX_SELF data source together with their stations.
 * enableList loads enabled servers and fills in missing IPs from a MAC scan. queryServerTree nests
 * each enabled server's enabled stations under it, and deleteServer removes a server along with
 * the stations that carry its name. Stations are linked to servers by server name, not by id.
 */
package com.lordara.eboxjava.service;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.toolkit.Wrappers;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.lordara.eboxjava.config.DataSource;
import com.lordara.eboxjava.config.DataSourcesType;
import com.lordara.eboxjava.entity.ServerConfig;
import com.lordara.eboxjava.entity.Station;
import com.lordara.eboxjava.macscan.MacScan;
import com.lordara.eboxjava.mapper.ServersMapper;
import com.lordara.eboxjava.util.Response;
import com.lordara.eboxjava.vo.ServerVO;
import com.lordara.eboxjava.vo.StationVO;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
@DataSource(dataSource = DataSourcesType.EBOX_SELF)
public class ServerService extends ServiceImpl<ServersMapper, ServerConfig> {

    private static final Logger log = LoggerFactory.getLogger(ServerService.class);

    private MacScan macScan;


    @Resource
    private StationService stationService;


    public ServerService(MacScan macScan) {
        this.macScan = macScan;
    }

    /**
     * A server without an IP must have a MAC, and its IP is then taken from the scan results. If
     * any server's IP cannot be resolved, the whole process ends.
     */
    public List<ServerConfig> enableList() {
        List<ServerConfig> list = this.list(new QueryWrapper<ServerConfig>().eq("enable", 1));
        try {
            // A failed scan is only logged; the loop below then uses whatever map the scanner
            // currently holds.
            macScan.macScan();
        } catch (IOException e) {
            log.error("ip 扫描失败, {}", e.getMessage());
        }
        try {
            for (ServerConfig server : list) {
                if (server.getIp() == null) {
                    String mac = server.getMac();
                    if (mac != null) {
                        Map<String, String> map = macScan.getMacMap();
                        // The MAC is upper-cased before lookup, so a lower-case MAC in the
                        // configuration still matches upper-case keys in the scan map.
                        String ip = map.get(mac.toUpperCase());
                        if (ip == null) {
                            throw new RuntimeException("ip 未找到！");
                        }
                        server.setIp(ip);
                    } else {
                        throw new RuntimeException("ip地址、mac 地址，至少二选一");
                    }
                }
            }
        } catch (Exception e) {
            log.error(e.getMessage());
            // Exits the JVM with status 1, so one unresolvable server stops the whole application
            // rather than just being skipped.
            System.exit(1);
        }
        return list;
    }

    public Object queryServerTree(){
        // 查询所有启用的服务
        List<ServerConfig> list = this.list(Wrappers.<ServerConfig>lambdaQuery().eq(ServerConfig::getEnable, 1));
        if (CollectionUtils.isEmpty(list)) {
            // With no enabled servers the method returns a success Response instead of a list, so
            // callers receive two different result shapes.
            return Response.success();
        }
        Set<String> nameSet = list.stream().map(ServerConfig::getName).collect(Collectors.toSet());
        //查询下面的所有站号
        StationVO stationVO = new StationVO();
        stationVO.setEnable(1);
        stationVO.setNameSet(nameSet);
        List<StationVO> stations = stationService.selectStationList(stationVO);
        // 根据服务标识进行结果集的组装
        Map<String, List<StationVO>> stationMap = stations.stream().collect(Collectors.groupingBy(StationVO::getServerName));
        List<ServerVO> result = new ArrayList<>();
        for (ServerConfig serverConfig : list) {
            ServerVO serverVO = new ServerVO();
            BeanUtils.copyProperties(serverConfig,serverVO);
            if (stationMap.containsKey(serverConfig.getName())) {
                serverVO.setStations(stationMap.get(serverConfig.getName()));
            }
            result.add(serverVO);
        }
        return result;
    }

    public boolean deleteServer(Integer id) {
        ServerConfig config = this.getById(id);
        if (null != config) {
            // Stations are removed by the server's name before the server row itself; if the id
            // matches no row, only removeById runs.
            stationService.remove(Wrappers.<Station>lambdaQuery().eq(Station::getServerName, config.getName()));
        }
        return this.removeById(id);
    }
}
