/*
 * Holds an AspectJ @Before advice whose body is empty, so matched executions proceed unchanged.
 */
package com.lordara.eboxjava.secondarymqtt.aop;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.Before;

public class ReconnectEvent {

    @Before("execution(public * org.eclipse.paho.mqttv5.client.MqttClient.*.*(..))")
    public void point(JoinPoint joinPoint) {
    }

}
