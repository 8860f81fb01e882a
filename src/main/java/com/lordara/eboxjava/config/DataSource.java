/*
 * Marks a class so that calls to its methods run against the database that dataSource names, which
 * is EBOX_SELF unless set.
 */
package com.lordara.eboxjava.config;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface DataSource {
    DataSourcesType dataSource() default DataSourcesType.EBOX_SELF;
}
