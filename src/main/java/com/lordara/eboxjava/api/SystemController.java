/*
 * Serves the live runtime counters and a trigger that reloads the Modbus configuration through
 * ModbusInfoManager.
 */
package com.lordara.eboxjava.api;

import com.lordara.eboxjava.count.SystemCount;
import com.lordara.eboxjava.modbus.ModbusInfoManager;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/system")
public class SystemController {
    private SystemCount systemCount;
    private ModbusInfoManager infoManager;

    public SystemController(SystemCount systemCount, ModbusInfoManager infoManager) {
        this.systemCount = systemCount;
        this.infoManager = infoManager;
    }

    @GetMapping("/status")
    public SystemCount systemStatus() {
        // Returns the shared counter bean itself, so the serialized JSON reflects the counters at
        // the moment of the call.
        return systemCount;
    }

    @GetMapping("/config/refresh")
    public String configRefresh() {
        // The reload runs inside the request, and SUCCESS is returned whenever refreshConfig
        // returns without throwing.
        infoManager.refreshConfig();
        return "SUCCESS";
    }

}
