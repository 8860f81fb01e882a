/*
 * Captures Spring's bean factory when the container runs its factory post-processors and keeps it
 * in a static field, so code without injection can reach beans through the static getter.
 */
package com.lordara.eboxjava.util;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanFactoryPostProcessor;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.stereotype.Component;

/**
 * 获取Spring的Bean工厂
 */
@Component
public class BeanFactoryPostProcessUtil implements BeanFactoryPostProcessor {
    private static ConfigurableListableBeanFactory beanFactory;

    @Override
    public void postProcessBeanFactory(ConfigurableListableBeanFactory configurableListableBeanFactory) throws BeansException {
        beanFactory = configurableListableBeanFactory;
    }

    /**
     * Returns null if called before Spring has invoked postProcessBeanFactory.
     */
    public static ConfigurableListableBeanFactory getBeanFactory() {
        return beanFactory;
    }
}
