/*
 * Publishes the first row returned by SystemConfigService.list() as a Spring SystemConfig bean for
 * injection elsewhere.
 */
package com.lordara.eboxjava.modbus;

import com.lordara.eboxjava.entity.SystemConfig;
import com.lordara.eboxjava.service.SystemConfigService;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class SystemConfiguration {
    @Bean
    SystemConfig systemConfig(SystemConfigService systemConfigService) {
        // An empty list makes get(0) throw, so bean creation fails.
        return systemConfigService.list().get(0);
    }
}
