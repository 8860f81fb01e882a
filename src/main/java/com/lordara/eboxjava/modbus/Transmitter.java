package com.lordara.eboxjava.modbus;

import com.elmenix.modbus.responses.ModbusResponse;
import com.lordara.eboxjava.entity.SystemConfig;
import com.lordara.eboxjava.modbus.request.ModbusRequestBody;

import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Periodically reads every configured request and passes the responses on. The schedule is rebuilt
 * on every configuration refresh.
 */
@Component
public class Transmitter implements Observer {

	private static final Logger log = LoggerFactory.getLogger(Transmitter.class);

	private ModbusInfoManager infoManager;
	private DataResolve dataResolve;
	private SystemConfig systemConfig;

	private ScheduledExecutorService scheduledExecutorService;

	private AtomicInteger threadId = new AtomicInteger(0);

	public Transmitter(ModbusInfoManager infoManager, DataResolve dataResolve, SystemConfig systemConfig) {
		this.infoManager = infoManager;
		this.dataResolve = dataResolve;
		this.systemConfig = systemConfig;
		//将传送者注册进Observer中，Observable发生变化时执行传送操作
		infoManager.addObserver(this);
	}


	@Override
	public void update(Observable o, Object arg) {
		//Observable发生变化执行数据采集线程
		Map<String, List<ModbusRequestBody>> requestListMap = infoManager.getRequestListMap();
		int size = infoManager.getServiceSize();

		if (scheduledExecutorService != null) {
			// shutdownNow interrupts running reads so tasks from the old configuration stop before
			// new ones start. An interrupted sleep is only logged.
			scheduledExecutorService.shutdownNow();
		}
		// One thread per connection, counted over all servers.
		scheduledExecutorService = new ScheduledThreadPoolExecutor(size, r -> new Thread(r, "定时读取线程" + threadId.getAndAdd(1)));

		Integer sleep = systemConfig.getSleep();
		requestListMap.forEach((serverName, list) -> {
			// One task per server. Each run takes the next pooled connection and sends that
			// server's requests one by one. At a fixed rate, a run longer than the interval delays
			// the next run instead of overlapping it.
			scheduledExecutorService.scheduleAtFixedRate(() -> {
				ModbusService modbusService = infoManager.getOneService(serverName);
				if (modbusService != null) {
					list.forEach(req -> {
						try {
							CompletableFuture<? extends ModbusResponse> future = null;
							Integer funcCode = req.getStation().getFuncCode();
							switch (funcCode) {
								case 1: {
									future = modbusService.readCoils(req);
									break;
								}
								case 2: {
									future = modbusService.readDiscreteInputs(req);
									break;
								}
								case 3:
								// 3001 is read the same way as 3.
								case 3001: {
									future = modbusService.readHoldingRegisters(req);
									break;
								}
								case 4: {
									future = modbusService.readInputRegisters(req);
									break;
								}
								// A request with an unsupported code is logged and skipped, and
								// the rest of the list still runs.
								default: {
									throw new RuntimeException("不支持的功能码");
								}
							}
							dataResolve.add(future, req, modbusService);
							// Spaces out requests by sleep milliseconds. With 0 or less they are
							// sent back to back.
							if (sleep > 0) {
								TimeUnit.MILLISECONDS.sleep(sleep);
							}

						} catch (Throwable e) {
							log.error(e.getMessage());
						}
					});
				}
			}, 0, systemConfig.getCollectInterval(), TimeUnit.SECONDS);

		});
	}
}
