/*
 * Turns the request lists held by ModbusInfoManager into running data collection, and rebuilds it
 * each time that manager notifies its observers. Each refresh stops the previous polling pool and
 * passive listeners, then handles one server group at a time. Passive groups get one listener per
 * connection. Other groups get a fixed-rate task that sends the group's requests in order to one
 * server and passes each pending response to DataResolve.
 */
package com.lordara.eboxjava.modbus;

import com.lordara.eboxjava.entity.ServerConfig;
import com.lordara.eboxjava.entity.SystemConfig;
import com.lordara.eboxjava.proto.PassiveListener;
import com.lordara.eboxjava.proto.Request;
import com.lordara.eboxjava.proto.Response;
import com.lordara.eboxjava.proto.Server;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class Transmitter implements Observer {

	private static final Logger log = LoggerFactory.getLogger(Transmitter.class);

	private ModbusInfoManager infoManager;
	private DataResolve dataResolve;
	private SystemConfig systemConfig;

	private ScheduledExecutorService scheduledExecutorService;

	// 被动协议已启动的监听, 配置刷新时停掉
	private List<PassiveListener> passiveListeners = new ArrayList<>();

	/**
	 * Shared by polling and listener threads, so every thread name stays distinct, even across
	 * refreshes.
	 */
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
		Map<String, List<Request>> requestListMap = infoManager.getRequestListMap();
		int size = infoManager.getServiceSize();

		if (scheduledExecutorService != null) {
			// shutdownNow interrupts running reads so tasks from the old configuration stop before
			// new ones start. An interrupted task sends none of its remaining requests.
			scheduledExecutorService.shutdownNow();
		}
		passiveListeners.forEach(PassiveListener::stop);
		passiveListeners.clear();
		scheduledExecutorService = new ScheduledThreadPoolExecutor(size, r -> new Thread(r, "定时读取线程" + threadId.getAndAdd(1)));

		Integer sleep = systemConfig.getSleep();
		requestListMap.forEach((serverName, list) -> {
			// 被动协议由设备主动上报: 每个连接启动一次监听, 不轮询
			List<Server> servers = infoManager.getModbusServiceMap().get(serverName);
			// The first server's protocol decides the mode for the whole group.
			ServerConfig.Proto proto = servers.get(0).getServerConfig().getProto();
			if (proto == ServerConfig.Proto.PASSIVETCP || proto == ServerConfig.Proto.PASSIVETCPSR) {
				for (Server server : servers) {
					PassiveListener listener = server.setPassiveListener(this, list);
					listener.start("被动监听线程" + threadId.getAndAdd(1));
					passiveListeners.add(listener);
				}
				// Leaves only this group's lambda, so the loop continues with the next server
				// name.
				return;
			}
			// Starts at once and repeats every collectInterval seconds. A run that takes longer
			// delays the next one instead of overlapping it: with a 5 s interval and three
			// requests with 2000 ms sleeps, runs follow back to back.
			scheduledExecutorService.scheduleAtFixedRate(() -> {
				// Looked up on every run, and a null server skips that run.
				Server server = infoManager.getOneService(serverName);
				if (server != null) {
					list.forEach(req -> {
						if (Thread.currentThread().isInterrupted()) {
							return;
						}
						try {
							Future<Response> future = server.request(req);
							dataResolve.add(future, req, server);
							if (sleep > 0) {
								TimeUnit.MILLISECONDS.sleep(sleep);
							}

						} catch (Throwable e) {
							if (e instanceof InterruptedException) {
								// Sleep clears the interrupt flag when it throws, so the flag is
								// set again for the check above.
								Thread.currentThread().interrupt();
							}
							log.error(e.getMessage());
						}
					});
				}
			}, 0, systemConfig.getCollectInterval(), TimeUnit.SECONDS);

		});
	}

	public DataResolve getDataResolve() {
		return dataResolve;
	}
}
