/*
 * Builds one connection pool per database from the config-db and self-db property prefixes. It
 * then exposes both pools as a single routing DataSource bean that picks a pool per thread through
 * DataSourcesConfig.
 */
package com.lordara.eboxjava.config;

import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.jdbc.DataSourceProperties;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;

@Configuration
public class DbConfig {


    /**
     * Marked Primary, so an unqualified DataSourceProperties injection receives the config-db
     * settings. The routing bean below asks for both sets by qualifier.
     */
    @Primary
    @Bean(
            name = {"eboxConfig"}
    )
    @ConfigurationProperties(
            prefix = "spring.datasource.config-db"
    )
    public DataSourceProperties eboxConfigDataSourceProperties() {
        return new DataSourceProperties();
    }

    @Bean(
            name = {"eboxSelf"}
    )
    @ConfigurationProperties(
            prefix = "spring.datasource.self-db"
    )
    public DataSourceProperties eboxSelfDataSourceProperties() {
        return new DataSourceProperties();
    }


    @Bean
    public javax.sql.DataSource dataSource(DataSourcesConfig dataSourcesConfig,
                                 @Qualifier("eboxConfig") DataSourceProperties eboxConfig,
                                 @Qualifier("eboxSelf") DataSourceProperties eboxSelf) {
        // These keys match the DataSourcesType.getName values, which are the strings that
        // determineCurrentLookupKey returns, so each enum constant reaches its own pool.
        Map<Object, Object> map = new HashMap<>();
        map.put("eboxConfig", eboxConfig.initializeDataSourceBuilder().build());
        map.put("eboxSelf", eboxSelf.initializeDataSourceBuilder().build());
        return new MultipleDataSource(dataSourcesConfig, map);
    }
}
