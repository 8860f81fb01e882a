/*
 * Exposes read-only station queries against the self data source, passing MyBatis-Plus conditions
 * to the station service.
 */
package com.lordara.eboxjava.api;

import com.baomidou.mybatisplus.core.conditions.update.LambdaUpdateWrapper;
import com.lordara.eboxjava.config.DataSource;
import com.lordara.eboxjava.config.DataSourcesType;
import com.lordara.eboxjava.entity.Station;
import com.lordara.eboxjava.service.StationService;
import com.lordara.eboxjava.util.Response;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/station")
@DataSource(dataSource = DataSourcesType.EBOX_SELF)
public class StationController {
    private final StationService stationService;

    @GetMapping("/list")
    public Response<?> list() {
        // The wrapper serves only as a query condition here and selects rows whose enable column
        // equals 1.
        return Response.success(stationService.list(new LambdaUpdateWrapper<Station>().eq(Station::getEnable, 1)));
    }

    @SuppressWarnings("unused")
    @GetMapping("/list/all")
    public Response<?> listOfAll() {
        // Returns every station, whatever its enable flag.
        return Response.success(stationService.list());
    }

    @SuppressWarnings("unused")
    @GetMapping("/listByServer")
    public Response<?> list(@RequestParam String serverName) {
        // The two conditions are joined with AND, so only enabled stations of the given server are
        // returned. serverName is a required query parameter, and Spring rejects a request that
        // lacks it.
        return Response.success(stationService.list(new LambdaUpdateWrapper<Station>()
                .eq(Station::getEnable, 1).eq(Station::getServerName, serverName)));
    }

    public StationController(final StationService stationService) {
        this.stationService = stationService;
    }
}
