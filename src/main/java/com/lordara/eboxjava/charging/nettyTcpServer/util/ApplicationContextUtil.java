/*
 * Once setApplicationContext has been called, keeps the Spring context in a static field so code
 * that Spring does not inject can fetch beans through getApp; until then getApp returns null.
 */
package com.lordara.eboxjava.charging.nettyTcpServer.util;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

public class ApplicationContextUtil implements ApplicationContextAware {

	private static ApplicationContext app;

	@Override
	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		ApplicationContextUtil.app = applicationContext;
	}
	
	public static ApplicationContext getApp() {
		return app;
	}
	
}
