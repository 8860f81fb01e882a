/*
 * Builds and publishes the running device configuration. refreshConfig reads enabled servers, node
 * tables and enabled stations from the services, creates protocol-specific connections for each
 * server, and builds each server's request list. It then swaps in the three volatile maps and
 * notifies Observable observers. getOneService hands out a server's connections round-robin, using
 * per-name counters kept in indexMap. The ReentrantLock makes refreshes run one at a time, while
 * readers take no lock and see whichever maps were last published. serverTask is a separate
 * name-to-Runnable registry that the refresh does not touch.
 */
package com.lordara.eboxjava.modbus;

import com.lordara.eboxjava.entity.LogInfo;
import com.lordara.eboxjava.entity.RequestNode;
import com.lordara.eboxjava.entity.ServerConfig;
import com.lordara.eboxjava.entity.Station;
import com.lordara.eboxjava.entity.SystemConfig;
import com.lordara.eboxjava.modbus.request.RequestBodyFactory;
import com.lordara.eboxjava.modbustcp.ModbusTcpServer;
import com.lordara.eboxjava.pace.PACEServer;
import com.lordara.eboxjava.passivetcp.PassiveTcpServer;
import com.lordara.eboxjava.passivetcp.PassiveTcpSingleRequestServer;
import com.lordara.eboxjava.proto.Request;
import com.lordara.eboxjava.proto.Server;
import com.lordara.eboxjava.rtu.RtuServer;
import com.lordara.eboxjava.service.LogService;
import com.lordara.eboxjava.service.ModbusNodeService;
import com.lordara.eboxjava.service.ServerService;
import com.lordara.eboxjava.service.StationService;
import com.lordara.eboxjava.sse.controller.SseController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import lombok.Data;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

/**
 * <p>Title: ModbusInfoManager</p>
 * @Description: 负责管理I/O设备挂载列表及节点表
 */
@Data
@Component
public class ModbusInfoManager extends Observable {
    private static final Logger log = LoggerFactory.getLogger(ModbusInfoManager.class);

    /**
     * @description I/O设备挂载Service
     */
    private ServerService serverService;

    /**
     * @description I/O设备Station设备挂载Service
     */
    private StationService stationService;

    /**
     * @description I/O设备节点表Service
     */ 
    private ModbusNodeService modbusNodeService;

    /**
     * @description modbus请求接口请求体工厂
     */
    private RequestBodyFactory requestBodyFactory;

    /**
     * @description 系统配置
     */
    private SystemConfig systemConfig;

    /**
     * @description 日志接口
     */
    private LogService logService;

    /**
     * @description 服务任务列表(key: 服务名; value: 具体服务任务)
     */
    private Map<String, Runnable> serverTask = new ConcurrentHashMap<>(16);

    /**
     * @description 建立的所有连接列表(key: 服务名; value: 连接列表)
     */
    private volatile Map<String, List<Server>> modbusServiceMap = new HashMap<>();

    /**
     * @description 请求列表(key: 服务名; value: 该服务下的请求列表)
     */
    private volatile Map<String, List<Request>> requestListMap = new HashMap<>();

    /**
     * @description 节点表列表(key: 节点表名; value: 该节点表下的点位数组)
     */
    private volatile Map<String, List<RequestNode>> tableList = new HashMap<>();

    /**
     * @description 连接下标集(key: 服务名称; value: 当前使用的连接下标)
     */
    private Map<String, AtomicInteger> indexMap = new ConcurrentHashMap<>();

    /**
     * @description SSE控制器
     */
    private SseController sseController;

    /**
     * @description 配置刷新锁
     */
    private Lock lock = new ReentrantLock();

    /**
     * With a single constructor on this component, Spring passes all seven collaborators in here.
     */
    public ModbusInfoManager(ServerService serverService, StationService stationService,
                             ModbusNodeService modbusNodeService, RequestBodyFactory requestBodyFactory,
                             SystemConfig systemConfig, SseController sseController, LogService logService) {
        this.serverService = serverService;
        this.stationService = stationService;
        this.modbusNodeService = modbusNodeService;
        this.requestBodyFactory = requestBodyFactory;
        this.systemConfig = systemConfig;
        this.sseController = sseController;
        this.logService = logService;
    }

    /**
     * The map is replaced rather than cleared, so anyone still holding the previous map keeps its
     * entries.
     */
    public void clearServerTask() {
        this.serverTask = new ConcurrentHashMap<>(16);
    }

    public Runnable getServerTask(String serverName) {
        return serverTask.get(serverName);
    }

    /**
     * A second task under the same name overwrites the first.
     */
    public void addServerTask(String serverName, Runnable r) {
        serverTask.put(serverName, r);
    }

    /**
     * @Description: 统计当前所有连接数量
     * @return int
     */
    public int getServiceSize() {
        // Sums the connection list sizes across all servers; an empty map gives 0. The map is only
        // replaced by a refreshConfig that succeeded.
        return modbusServiceMap.values().stream().map(List::size).reduce(Integer::sum).orElse(0);
    }

    /**
     * @Description: 轮询获取服务连接
     * @param {String} name 服务名称
     * @return {Server}
     */
    public Server getOneService(String name) {
        // Example with three connections: counter values 0, 1, 2, 3 pick connections 0, 1, 2, 0.
        List<Server> modbusServices = modbusServiceMap.get(name);
        if (modbusServices != null) {
            int size = modbusServices.size();
            if (size > 0) {
                AtomicInteger atomicInteger = indexMap.get(name);
                int index = atomicInteger.getAndIncrement();
                // The counter only grows; after Integer.MAX_VALUE it wraps to a negative value,
                // which is reset to 0 here so the modulo stays non-negative.
                if (index < 0) {
                    atomicInteger.set(0);
                    index = 0;
                }
                return modbusServices.get(index % size);
            }
        }
        // This is reached when the name has no entry or its connection list is empty.
        throw new RuntimeException("无可用连接");
    }

    /**
     * @Description: 配置文件重新加载
     * @return void
     */
    public void refreshConfig() {
        // Unlock sits in finally, so a failed refresh still releases the lock for the next caller.
        lock.lock();
        try {
        	log.info("config refresh...");

        	// 新建信息表，全部构建成功后才替换原有信息，读取方在此期间仍用原有信息（以下局部变量与同名字段对应）
        	Map<String, List<Server>> modbusServiceMap = new HashMap<>();
        	Map<String, List<Request>> requestListMap = new HashMap<>();
        	Map<String, List<RequestNode>> tableList = new HashMap<>();

            // 1. 查询在线I/O设备信息
        	List<ServerConfig> serverList = serverService.enableList();

            // 遍历在线I/O设备集，并建立连接
        	for (ServerConfig serverConfig : serverList) {
        		// A later enabled server with an already-seen name gets no connections of its own,
        		// because the null check below skips it.
        		String name = serverConfig.getName();
                // 根据名称获取当前的I/O设备连接服务列表
                List<Server> modbusServiceList = modbusServiceMap.get(name);
                // If getConnectNum() is 0 or less, the list stays empty. Stations on such a server
                // are then skipped, and getOneService throws for it.
                if (modbusServiceList == null) {
                	ArrayList<Server> list = new ArrayList<>();

                    // 按照建立的连接数创建每一个连接
                    for(int i = 0; i < systemConfig.getConnectNum(); i++) {
                        ServerConfig.Proto proto = serverConfig.getProto();
                    	switch (proto) {
                            case MODBUS:
                                list.add(new ModbusServer(serverConfig, sseController));
                                break;
                            case PACE:
                                list.add(new PACEServer(serverConfig));
                                break;
                            case MODBUSTCP:
                                list.add(new ModbusTcpServer(serverConfig, sseController));
                                break;
                            case RTU:
                                list.add(new RtuServer(serverConfig));
                                break;
                            case PASSIVETCP:
                                list.add(new PassiveTcpServer(serverConfig));
                                break;
                            case PASSIVETCPSR:
                                list.add(new PassiveTcpSingleRequestServer(serverConfig));
                                break;
                            default:
                                // This exception reaches the outer catch and ends the whole
                                // refresh, so the old maps stay and observers are not notified.
                                throw new RuntimeException("未知的协议类型: " + proto);
                        }
                    }
                    modbusServiceMap.put(name, list);
                    // indexMap is the live map, not a staged copy, so the counter resets to 0 even
                    // if the refresh later fails.
                    indexMap.put(name, new AtomicInteger(0));
                }
            }
            
            // 2. 查询所有表名并遍历填充节点表
            List<String> tabList = stationService.tabList();
            for (String tab : tabList) {
                try {
                    // A failure on one table is only logged and that table is left out. The
                    // refresh continues, and stations pointing at the table fall into the
                    // missing-table branch below.
                    List<RequestNode> requestNodes = modbusNodeService.listR(tab);
                    tableList.put(tab, requestNodes);
                } catch (Exception e) {
                    log.error("表: {} 配置错误: {}", tab, e.getMessage());
                }
            }

            // 3. 查询在线I/O设备Station设备并遍历构造点位模型
            List<Station> stationList = stationService.enableList();
            
            // 遍历在线I/O设备Station设备列表，将相应的Request添加至对应服务的请求列表中
            for (Station station : stationList) {
            	String nodeTab = station.getNodeTab();
            	// serverName must name an enabled server with at least one connection. Otherwise
            	// the station is skipped.
            	String serverName = station.getServerName();
            	if (CollectionUtils.isEmpty(modbusServiceMap.get(serverName))) {
            		log.error("站点: {} 配置错误: 服务 {} 不存在或未启用", station.getLoopUrl(), serverName);
            		continue;
            	}

                List<RequestNode> nodeList = tableList.get(nodeTab); // 获取节点表记录
                // An empty node table is treated the same as a missing one.
                if (CollectionUtils.isEmpty(nodeList)) {
                	log.error("表: {} 配置错误: {}", nodeTab, "表不存在");
                    // The double-brace anonymous subclass sets the fields during construction. One
                    // log record is saved for each station skipped here. If save throws, the whole
                    // refresh fails through the outer catch.
                    LogInfo logInfo = new LogInfo() {{
                        setSourceIp("127.0.0.1");
                        setLogContent("初始化数据采集表[" + nodeTab + "]获取失败,原因：表不存在");
                        setLogType("Data");
                    }};
                    logService.save(logInfo);
            		continue;
            	}

            	// 构建Request
				List<Request> reqList = requestBodyFactory.createRequestList(tableList.get(nodeTab), station,
					modbusServiceMap.get(serverName).get(0).getServerConfig().getProto());
				// The first station of a server stores its own list here. Stations that follow
				// append to that same list, so the stored list is mutated in place.
				List<Request> modbusRequestBodies = requestListMap.putIfAbsent(serverName, reqList);
				if (modbusRequestBodies != null) {
					modbusRequestBodies.addAll(reqList);
				}
            }
            // These are three separate volatile writes, so a reader can briefly see the new
            // connections alongside the old request or table map.
            this.modbusServiceMap = modbusServiceMap;
            this.requestListMap = requestListMap;
            this.tableList = tableList;
            // Without setChanged, notifyObservers does nothing. Observers run on this thread while
            // the refresh lock is still held.
            setChanged();
            notifyObservers();
        } catch (Exception e) {
            // A failure keeps the old maps and reaches the caller.
            throw new RuntimeException("配置刷新失败: " + e.getMessage(), e);
        } finally {
            lock.unlock();
        }
    }

    /**
     * @Description: 清空Modbus信息
     */
    private void clear() {
        // The maps are replaced instead of cleared, so readers holding the old maps are
        // unaffected. indexMap and serverTask are left as they are.
        this.modbusServiceMap = new HashMap<>();
        this.requestListMap = new HashMap<>();
        this.tableList = new HashMap<>();
    }
}
