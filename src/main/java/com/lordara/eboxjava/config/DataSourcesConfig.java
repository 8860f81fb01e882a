/*
 * Keeps a per-thread database key and, as an around aspect on the methods of classes annotated
 * with DataSource, sets that key from the annotation for the length of each call.
 * MultipleDataSource reads the key through get when a connection is requested, so the routing only
 * applies to connections obtained inside an advised call.
 */
package com.lordara.eboxjava.config;

import java.lang.annotation.Annotation;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

@Order(1)
@Aspect
@Component
public class DataSourcesConfig {
    private ThreadLocal<DataSourcesType> dataSource = new ThreadLocal<>();


    public DataSourcesConfig() {
    }

    /**
     * A thread with no key set reads as EBOX_SELF, the same pool that MultipleDataSource uses as
     * its default.
     */
    public DataSourcesType get() {
        DataSourcesType dataSourcesType = this.dataSource.get();
        if (dataSourcesType == null) {
            dataSourcesType = DataSourcesType.EBOX_SELF;
        }
        return dataSourcesType;
    }

    public void remove() {
        this.dataSource.remove();
    }

    public void set(DataSourcesType dataSourcesType) {
        this.dataSource.set(dataSourcesType);
    }

    @Pointcut("@within(com.lordara.eboxjava.config.DataSource)")
    public void point() {
    }

    @Around("point()")
    public Object around(ProceedingJoinPoint joinPoint) throws Throwable {
        // Reads the annotation from the class that declares the called method. The current key is
        // saved first so that the finally block can restore it.
        Annotation annotation = joinPoint.getSignature().getDeclaringType().getAnnotation(DataSource.class);
        DataSourcesType outer = this.dataSource.get();
        // If no annotation is found, the caller's key stays in force for this call.
        if (annotation instanceof DataSource) {
            DataSourcesType dataSourcesType = ((DataSource) annotation).dataSource();
            this.set(dataSourcesType);
        }
        try {
            return joinPoint.proceed();
        } finally {
            // Gives back the caller's key, also when the call throws: a nested call leaves the outer
            // call on its own database, and a reused thread falls back to EBOX_SELF.
            if (outer == null) {
                this.remove();
            } else {
                this.set(outer);
            }
        }
    }


}
