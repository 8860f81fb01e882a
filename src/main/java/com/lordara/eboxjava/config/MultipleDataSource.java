/*
 * Routes each connection request to the pool named by the current thread's key in
 * DataSourcesConfig, with the eboxSelf pool as the default.
 */
package com.lordara.eboxjava.config;

import java.util.Map;

import org.springframework.jdbc.datasource.lookup.AbstractRoutingDataSource;

public class MultipleDataSource extends AbstractRoutingDataSource {

    private DataSourcesConfig dataSourcesConfig;

    public MultipleDataSource(DataSourcesConfig dataSourcesConfig, Map<Object, Object> map) {
        this.dataSourcesConfig = dataSourcesConfig;
        this.setTargetDataSources(map);
        this.setDefaultTargetDataSource(map.get(DataSourcesType.EBOX_SELF.getName()));
        // Turns the target map into the resolved lookup table that the current key is matched
        // against.
        this.afterPropertiesSet();
    }


    @Override
    protected Object determineCurrentLookupKey() {
        return this.dataSourcesConfig.get().getName();
    }
}
