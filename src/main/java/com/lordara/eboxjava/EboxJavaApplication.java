/*
 * Boots the Spring application, keeps the resulting context in a static holder, and then starts
 * the Bootstrap bean.
 */
package com.lordara.eboxjava;

import com.dtflys.forest.springboot.annotation.ForestScan;
import com.lordara.eboxjava.modbus.Bootstrap;
import com.lordara.eboxjava.util.ApplicationContextUtil;

import org.mybatis.spring.annotation.MapperScan;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.scheduling.annotation.EnableScheduling;

/**
 * Forest HTTP client interfaces are scanned in the http package, and MyBatis mappers are scanned
 * in the two listed mapper packages.
 */
@ForestScan(basePackages = "com.lordara.eboxjava.http")
@MapperScan(basePackages = {"com.lordara.eboxjava.mapper","com.lordara.eboxjava.deviceTimingControl.mapper"})
@SpringBootApplication
@EnableScheduling
public class EboxJavaApplication {
    public static void main(String[] args) {
        ConfigurableApplicationContext context = SpringApplication.run(EboxJavaApplication.class, args);
        // 保存当前application
        ApplicationContextUtil.setConfigurableApplicationContext(context);
        // Bootstrap is fetched from the fully started context and started last, after the static
        // holder has been set.
        Bootstrap bootstrap = context.getBean(Bootstrap.class);
        bootstrap.start();

    }
}
