/*
 * Makes the Spring context reachable from static code. Spring passes the context to
 * setApplicationContext while creating this bean, and the static getter returns it from then on;
 * before that it returns null. The configurable context is separate and is set only through its
 * own static setter.
 */
package com.lordara.eboxjava.util;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

@Order(1)
@Component
public class ApplicationContextUtil implements ApplicationContextAware {
    /**
     * Static, so there is one value per class loader; if several contexts create this bean, the
     * last one created wins.
     */
    private static ApplicationContext applicationContext;
    private static ConfigurableApplicationContext configurableApplicationContext;

    public static ApplicationContext getApplicationContext() {
        return applicationContext;
    }

    /**
     * Spring never fills this field; it stays null until setConfigurableApplicationContext is
     * called.
     */
    public static ConfigurableApplicationContext getConfigurableApplicationContext() {
        return configurableApplicationContext;
    }

    public static void setConfigurableApplicationContext(ConfigurableApplicationContext configurableApplicationContext) {
        ApplicationContextUtil.configurableApplicationContext = configurableApplicationContext;
    }

    /**
     * 这个方法是ApplicationContextAware接口定义的方法，外部不要调用；Spring容器初始化bean时，会调用这个接口完成自动注入
     */
    @Override
    public void setApplicationContext(ApplicationContext app) throws BeansException {
        ApplicationContextUtil.applicationContext = app;
    }
}
