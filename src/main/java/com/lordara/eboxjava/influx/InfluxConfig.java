/*
 * Registers one InfluxDB client singleton per known database, using the database name as the bean
 * name. Spring hands over the bean factory during post-processing and keeps it for later. After
 * startup, run fetches InfluxDbResource and the connection properties and subscribes itself as an
 * observer. It then creates a client for each name that has no bean yet. When DbService records a
 * new database, update calls run again, so only missing clients are added and existing ones stay.
 */
package com.lordara.eboxjava.influx;

import com.lordara.eboxjava.util.ApplicationContextUtil;

import java.time.Duration;
import java.util.Observable;
import java.util.Observer;

import okhttp3.OkHttpClient;

import org.influxdb.InfluxDB;
import org.influxdb.InfluxDBFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanFactoryPostProcessor;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.annotation.Order;

/**
 * Influx配置
 */
@Order(1)
@Configuration
@ConditionalOnProperty(name = "local.message.enable", havingValue = "true")
public class InfluxConfig implements BeanFactoryPostProcessor, ApplicationRunner, Observer {

    private static final Logger log = LoggerFactory.getLogger(InfluxConfig.class);

    ConfigurableListableBeanFactory beanFactory;

    InfluxDbResource influxDbResource;
    InfluxConfigProperties properties;

    @Override
    public void run(ApplicationArguments args) throws Exception {
        ApplicationContext applicationContext = ApplicationContextUtil.getApplicationContext();
        influxDbResource = applicationContext.getBean(InfluxDbResource.class);
        properties = applicationContext.getBean(InfluxConfigProperties.class);
        influxDbResource.addObserver(this);
        influxDbResource.getAllDb().forEach(db -> {
            try {
                // A failed lookup means no InfluxDB bean has this name yet; when the lookup
                // succeeds, the existing bean is kept.
                beanFactory.getBean(db, InfluxDB.class);
            } catch (BeansException e) {
                beanFactory.registerSingleton(db, createInfluxDb());
                log.info("注册 influxdb Bean： {}", db);
            }
        });
    }

    @Override
    public void postProcessBeanFactory(ConfigurableListableBeanFactory configurableListableBeanFactory) throws BeansException {
        // Kept for run, which registers singletons directly rather than through bean definitions.
        this.beanFactory = configurableListableBeanFactory;

    }

    @Override
    public void update(Observable o, Object arg) {
        log.info("DB bean update...");
        try {
            // run never reads its argument, so null is passed. Adding this observer again does
            // nothing, because Observable skips observers it already holds.
            run(null);
        } catch (Exception e) {
            log.error("刷新 influxdb bean 失败！", e);
        }
    }

    /**
     * Each client gets its own OkHttp builder, with a call timeout in seconds taken from the
     * properties. The URL, username and password come from the same properties.
     */
    private InfluxDB createInfluxDb() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        // 设置超时时间
        builder.callTimeout(Duration.ofSeconds(properties.getTimeout()));

        return InfluxDBFactory.connect(properties.getUrl(), properties.getUsername(), properties.getPassword(), builder);
    }
}
