/*
 * Spring bean whose start method makes the injected ModbusInfoManager refresh its configuration;
 * nothing in this class calls start.
 */
package com.lordara.eboxjava.modbus;

import org.springframework.stereotype.Component;

@Component
public class Bootstrap {

	private ModbusInfoManager modbusInfoManager;

	public Bootstrap(ModbusInfoManager modbusInfoManager) {
		this.modbusInfoManager = modbusInfoManager;
	}

	public void start() {
		modbusInfoManager.refreshConfig();
	}
}
