/*
 * Lists the two databases. Each name is the lookup key that DbConfig and MultipleDataSource use
 * for that database's pool.
 */
package com.lordara.eboxjava.config;

public enum DataSourcesType {
    EBOX_CONFIG("eboxConfig"),
    EBOX_SELF("eboxSelf");

    private String name;

    private DataSourcesType(String name) {
        this.name = name;
    }

    public String getName() {
        return this.name;
    }
}
