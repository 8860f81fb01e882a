/*
 * Turns device responses into per-node values and fans each value out to MQTT publishing, storage,
 * alarm checks and a Rabbit publisher. Callers queue a pending response future with add;
 * scanCompleteFuture picks up finished futures once a second and resolve(Future, Request, Server)
 * maps the request type to a station and its node list. The list overload then decodes the shared
 * response buffer node by node through resolve(ByteBuf, ...), filters each value and records loop
 * liveness, switch-on readings and per-server failure counts. Two optional scheduled tasks read
 * the liveness and switch-on maps and publish "Online" and "SwitchOn" states, keyed by
 * "serverName--loopUrl".
 */
package com.lordara.eboxjava.modbus;

import com.alibaba.fastjson.JSON;
import com.lordara.eboxjava.alarm.AlarmConfiguration;
import com.lordara.eboxjava.count.SystemCount;
import com.lordara.eboxjava.entity.DataFiltering;
import com.lordara.eboxjava.entity.RequestNode;
import com.lordara.eboxjava.entity.Station;
import com.lordara.eboxjava.influx.MessageSaveProcess;
import com.lordara.eboxjava.modbus.data.IoResolveProcess;
import com.lordara.eboxjava.modbus.data.TemperatureResolveProcess;
import com.lordara.eboxjava.modbus.request.BatchRequestBody;
import com.lordara.eboxjava.modbus.request.RequestBody;
import com.lordara.eboxjava.modbustcp.request.BatchTcpRequestBody;
import com.lordara.eboxjava.modbustcp.request.TcpRequestBody;
import com.lordara.eboxjava.mqtt.PublisherProcess;
import com.lordara.eboxjava.pace.PACERequest;
import com.lordara.eboxjava.passivetcp.request.BatchPassiveTcpRequest;
import com.lordara.eboxjava.passivetcp.request.SinglePassiveTcpRequest;
import com.lordara.eboxjava.proto.Request;
import com.lordara.eboxjava.proto.Response;
import com.lordara.eboxjava.proto.Server;
import com.lordara.eboxjava.rtu.request.BatchRtuRequest;
import com.lordara.eboxjava.rtu.request.SingleRtuRequest;
import com.lordara.eboxjava.service.DataFilteringService;
import com.lordara.eboxjava.service.StationService;
import com.lordara.eboxjava.util.ByteUtil;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.util.ReferenceCountUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.script.ScriptException;

import lombok.Data;
import lombok.ToString;
import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.concurrent.CustomizableThreadFactory;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
@Slf4j
public class DataResolve {
    private SystemCount systemCount;
    private JsEngineProcess jsEngineProcess;
    private MqPublisher mqPublisher;
    private IoResolveProcess ioResolveProcess;
    private TemperatureResolveProcess temperatureResolveProcess;
    private PublisherProcess publisherProcess;
    private MessageSaveProcess messageSaveProcess;
    private StationService stationService;
    private AlarmConfiguration alarmAnalysis;
    private DataFilteringService dataFilteringService;
    //重试连接次数
    private final Map<String, AtomicInteger> retryMap = new ConcurrentHashMap<>();
    private final AtomicInteger retry = new AtomicInteger(0);
    private final int reconnectThreshold = 20;
    //回路时间map，在timeUnit时间内判断，是否掉线
    private final Map<String, Long> loopConnectionTimeMap = new ConcurrentHashMap<>();
    /**
     * Last published online flag per loop. It is written together with loopConnectionTimeMap, and
     * an offline state is only pushed for keys present here.
     */
    private final Map<String, Boolean> loopConnection = new ConcurrentHashMap<>();
    /**
     * Read in TIME_UNIT seconds, so a loop counts as offline after 180000 ms without a decoded
     * node.
     */
    private static final Long TIME_OUT = 180L;


    /**
     * The liveness task first runs 5 s after start, then 10 s after each run ends.
     */
    public static final int INIT_DELAY = 5;
    public static final int DELAY = 10;
    public static final TimeUnit TIME_UNIT = TimeUnit.SECONDS;
    private ScheduledExecutorService scheduledExecutor = new ScheduledThreadPoolExecutor(1,
            new CustomizableThreadFactory("数据超时定时处理"));

    /**
     * Per "serverName--loopUrl": the last time a phase reading passed the switch-on threshold, and
     * next to it the last time any tracked phase reading arrived at all.
     */
    private Map<String, Long> currentToSwitchOnTimeMap = new ConcurrentHashMap<>();
    private Map<String, Long> currentToSwitchAllTimeMap = new ConcurrentHashMap<>();
    /**
     * A 360 s window, i.e. 360000 ms, used both for staleness and for "recently switched on".
     */
    private final Long IA_TO_SWITCH_ON_TIME_OUT = 360L;
    /**
     * The switch-on task first runs after 60 s, then every 20 s.
     */
    public static final int IA_TO_SWITCH_ON_INIT_DELAY = 60;
    public static final int IA_TO_SWITCH_ON_DELAY = 20;
    public static final TimeUnit IA_TO_SWITCH_ON_TIME_UNIT = TimeUnit.SECONDS;
    private ScheduledExecutorService iaToSwitchOnScheduledExecutor = new ScheduledThreadPoolExecutor(1,
            new CustomizableThreadFactory("数据超时定时处理"));

    /**
     * The three currents and three voltages that together feed the "PA" calculation in
     * putIaToSwitchOnTimeMap.
     */
    private String[] nodeList = {"Ia", "Ib", "Ic", "Ua", "Ub", "Uc"};
    /**
     * Latest value per loop and phase, keyed "serverName--loopUrl" followed directly by the node
     * name, e.g. "S1--L1Ua".
     */
    private Map<String, Double> ui2pValueMap = new ConcurrentHashMap<>(600);
    @Value("${dataresolve.io-or-u2switchon.enable}")
    private boolean iaToSwitchOnListening;
    @Value("${dataresolve.io-or-u2switchon.type}")
    private String toSwitchOnType;
    @Value("${dataresolve.loop-online.enable}")
    private boolean loopConnectionListening;

    /**
     * Futures still waiting for a response. A concurrent deque lets add run on caller threads
     * while the scanner iterates and removes entries.
     */
    private Queue<Tuple> tuples = new ConcurrentLinkedDeque<>();
    /**
     * Shared by the one-second scanner and every decode job, so slow decoding delays the other
     * jobs that run on the same five threads.
     */
    private ScheduledExecutorService scheduledExecutorService = new ScheduledThreadPoolExecutor(5, Executors.defaultThreadFactory(), new ThreadPoolExecutor.CallerRunsPolicy());

    /**
     * Filter rules are loaded once in the constructor. The map groups them by node name, and
     * dataFilteringValMap holds the last accepted "Increment" value, keyed server + loop + node
     * with no separator.
     */
    private List<DataFiltering> listDataFiltering = new ArrayList<>();
    private Map<String, List<DataFiltering>> mapDataFiltering = new HashMap<>();
    private Map<String, Double> dataFilteringValMap = new ConcurrentHashMap<>();
    /**
     * Used when an "Increment" rule has no multiple of its own.
     */
    private final static int DATA_FILTERING_DEFAULT_MULTIPLE = 5;

    public DataResolve(SystemCount systemCount,
                       JsEngineProcess jsEngineProcess,
                       MqPublisher mqPublisher,
                       IoResolveProcess ioResolveProcess,
                       TemperatureResolveProcess temperatureResolveProcess,
                       MessageSaveProcess messageSaveProcess, PublisherProcess publisherProcess,
                       StationService stationService, AlarmConfiguration alarmAnalysis,
                       DataFilteringService dataFilteringService) {
        this.mqPublisher = mqPublisher;
        this.systemCount = systemCount;
        this.jsEngineProcess = jsEngineProcess;
        this.ioResolveProcess = ioResolveProcess;
        this.temperatureResolveProcess = temperatureResolveProcess;
        this.messageSaveProcess = messageSaveProcess;
        this.publisherProcess = publisherProcess;
        this.stationService = stationService;
        this.alarmAnalysis = alarmAnalysis;
        this.dataFilteringService = dataFilteringService;
        // Rules are read only here, so rule changes in the database take effect only after
        // dataFilteringInit is called again.
        dataFilteringInit();
    }

    /**
     * 最终数据的转换
     *
     * @param byteBuf
     * @param dataNode
     * @param server
     * @param station
     * @return
     */
    @Transactional(rollbackFor = Exception.class)
    public Object resolve(ByteBuf byteBuf, RequestNode dataNode, Server server, Station station)
            throws ScriptException, NoSuchMethodException {
        // Reads from byteBuf's current reader index and advances it by the width of the type, so
        // the nodes of a batch must be decoded in the order they sit in the response. Numeric
        // types are scaled by the coefficient; e.g. a SHORT holding 250 with coefficient 10 yields
        // 2500.
        Object res = null;
        switch (dataNode.getType()) {
            case TEMPERATURE_ARRAY:
                res = temperatureResolveProcess.resolve(station, server, byteBuf, dataNode);
                break;
            case IO:
                res = ioResolveProcess.resolve(station, server, byteBuf, dataNode);
                break;
            case HEX:
                res = ByteUtil.toHexString(byteBuf);
                break;
            case BIN:
                res = ByteUtil.toBinStr(byteBuf);
                break;
            // Copies exactly two bytes into a separate buffer, so toBinStr sees this register
            // alone rather than the rest of the response; the copy is released in finally.
            case SHORT_BIN: {
                byte[] bytes = new byte[2];
                ByteBuf temp = null;
                byteBuf.readBytes(bytes);
                temp = Unpooled.buffer(2);
                try {
                    temp.writeBytes(bytes);
                    res = ByteUtil.toBinStr(temp);
                } finally {
                    if (temp != null) {
                        ReferenceCountUtil.release(temp);
                    }
                }
                break;
            }
            // Same as SHORT_BIN but over four bytes, i.e. two registers.
            case INT_BIN: {
                byte[] bytes = new byte[4];
                ByteBuf temp = null;
                byteBuf.readBytes(bytes);
                temp = Unpooled.buffer(4);
                try {
                    temp.writeBytes(bytes);
                    res = ByteUtil.toBinStr(temp);
                } finally {
                    if (temp != null) {
                        ReferenceCountUtil.release(temp);
                    }
                }
                break;
            }
            // Consumes one byte; any nonzero byte reads as true.
            case BOOL:
                res = byteBuf.readBoolean();
                break;
            case BYTE:
                res = byteBuf.readByte() * dataNode.getCoefficient();
                break;
            // Returns a new buffer of dataLen two-byte registers without scaling; e.g. dataLen 3
            // consumes 6 bytes.
            case BYTES:
                res = byteBuf.readBytes(dataNode.getDataLen() * 2);
                break;
            case LONG:
                res = byteBuf.readLong() * dataNode.getCoefficient();
                break;
            case FLOAT:
                res = byteBuf.readFloat() * dataNode.getCoefficient();
                break;
            // Swaps the two 16-bit words before reading a big-endian float: bytes 00 00 41 20
            // become 41 20 00 00, which reads as 10.0f before scaling.
            case EXCH_FLOAT: {
                byte[] bytes = new byte[4];
                ByteBuf temp = null;
                byteBuf.readBytes(bytes);
                bytes = new byte[]{
                        bytes[2], bytes[3], bytes[0], bytes[1]
                };
                try {
                    temp = Unpooled.buffer(4);
                    temp.writeBytes(bytes);
                    res = temp.readFloat() * dataNode.getCoefficient();
                } finally {
                    if (temp != null) {
                        ReferenceCountUtil.release(temp);
                    }
                }
                break;
            }
            case SHORT:
                res = byteBuf.readShort() * dataNode.getCoefficient();
                break;
            // readUnsignedInt returns a long, so 0xFFFFFFFF becomes 4294967295 rather than -1.
            case U_INT:
                res = byteBuf.readUnsignedInt() * dataNode.getCoefficient();
                break;
            // Same word swap as EXCH_FLOAT but read as a signed int: 00 01 00 00 becomes 00 00 00
            // 01, i.e. 1.
            case EXCH_INT: {
                byte[] bytes = new byte[4];
                ByteBuf temp = null;
                byteBuf.readBytes(bytes);
                bytes = new byte[]{
                        bytes[2], bytes[3], bytes[0], bytes[1]
                };
                try {
                    temp = Unpooled.buffer(4);
                    temp.writeBytes(bytes);
                    res = temp.readInt() * dataNode.getCoefficient();
                } finally {
                    if (temp != null) {
                        ReferenceCountUtil.release(temp);
                    }
                }
                break;
            }
            case DOUBLE:
                res = byteBuf.readDouble() * dataNode.getCoefficient();
                break;
            // 0xFFFF reads as 65535 instead of -1.
            case U_SHORT:
                res = byteBuf.readUnsignedShort() * dataNode.getCoefficient();
                break;
            // Any type without its own case is read as a 4-byte signed int.
            default:
                res = byteBuf.readInt() * dataNode.getCoefficient();
                break;
        }
        // The script receives the already scaled value, and its return value replaces it.
        String scriptFunc = dataNode.getScriptFunc();
        if (scriptFunc != null && !"".equals(scriptFunc)) {
            res = jsEngineProcess.process(scriptFunc, res);
        }
        //解析计数加一
        systemCount.addResponse(server, station);
        return res;
    }

    /**
     * 返回值的分发转换
     *
     * @param future
     * @param requestNodeList
     * @param server
     */
    public void resolve(Future<Response> future, List<RequestNode> requestNodeList, Server server, Station station) {
        //下发
        systemCount.getRequestCount().addAndGet(requestNodeList.size());
        // The request count grows by the node count before the wait, so timeouts counted later are
        // measured against it. When this is reached from scanCompleteFuture the future is already
        // done and get returns at once.
        scheduledExecutorService.submit(() -> {
            ByteBuf byteBuf = null;
            try {
                Response response = future.get();
                // Codes 1 to 4 have values starting at the first payload byte. LT_HGBH, 0x42 and
                // 0x44 carry one leading flag byte that is skipped. Any other code throws into the
                // outer catch and is handled like a timeout.
                Integer funcCode = station.getFuncCode();
                switch (funcCode) {
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                        byteBuf = response.getData();
                        break;
                    case CustomFunCode.LT_HGBH:
                    case 0x42: // PACE CID2 0x42/0x44: INFO 以 DATAFLAG 开头, 同样跳过
                    case 0x44:
                        byteBuf = response.getData();
                        byteBuf.readByte();//标识位
                        break;
                    default:
                        throw new RuntimeException("未知的功能码, " + funcCode);
                }

                if (byteBuf == null) {
                    throw new RuntimeException("未处理的响应信息");
                }

                // All nodes read from the same buffer. A node that throws is logged and counted in
                // the inner catch, and the loop continues with the next node from wherever the
                // reader index stands.
                for (RequestNode requestNode : requestNodeList) {
                    try {
                        Object res = resolve(byteBuf, requestNode, server, station);
                        try {
                            // A false result drops the value completely: no publishing, alarm,
                            // Rabbit message, liveness update or retry reset for that node. If the
                            // filter itself throws, the value is kept.
                            if (!dataFilter(server.getServerName(), station.getLoopUrl(), requestNode.getNode(), res)) {
                                continue;
                            }

                        } catch (Exception e) {
                            log.error(e.toString());
                        }

                        //发送MQTT
                        send(requestNode, station, res);

                        //解析告警信息
                        try {
                            alarmAnalysis.judge(requestNode, station, res);
                        } catch (Exception e) {
                            log.error("告警解析失败，告警原因：{}", e.toString());
                        }
                        //发送Rabbit
                        try {
                            mqPublisher.send(requestNode, station, res);
                        } catch (Exception e) {
                            log.error("rabbit连接导致平台数据推送失败！");
                        }

                        //掉线判断目前需要置一个时间，用来判断回路是否掉线
                        putLoopConnectionTimeMap(server.getServerName(), station.getLoopUrl(), System.currentTimeMillis());
                        putLoopConnection(server.getServerName(), station.getLoopUrl(), true);
                        putIaToSwitchOnTimeMap(server.getServerName(), station.getLoopUrl(), requestNode.getNode(), res, System.currentTimeMillis());
                        if (retryMap.get(server.getServerName()) != null) {
                            retryMap.get(server.getServerName()).set(0);
                        } else {
                            retryMap.put(server.getServerName(), new AtomicInteger(0));
                        }
                    } catch (Throwable e) {
                        log.error("解析失败, {}, {}, {}, {}, {}", server.getServerName(), station.getLoopUrl(), requestNode.getDesc(), e.getClass().getName(), e.getMessage());
                        systemCount.getResolveErrCount().incrementAndGet();
                    }
                }
            } catch (Throwable e) {
                // Reached when the whole response fails: get threw, the function code is unknown
                // or the payload was null. Every node in the request counts as a timeout.
                List<String> nodes = requestNodeList.stream().map(RequestNode::getDesc).collect(Collectors.toList());
                log.error("超时或执行错误，{}, {}, {}, {}", server.getServerName(), station.getLoopUrl(), JSON.toJSONString(nodes), e.getMessage());
                systemCount.getTimeoutCount().addAndGet(nodes.size());
                //掉线判断目前需要置一个时间，用来判断回路是否掉线
                if (getLoopConnection(server.getServerName(), station.getLoopUrl()) == null) {
                    putLoopConnectionTimeMap(server.getServerName(), station.getLoopUrl(), System.currentTimeMillis());
                    putLoopConnection(server.getServerName(), station.getLoopUrl(), true);
                }


                //获取重试map，如果不重试置为0，重试置为1
                if (retryMap.get(server.getServerName()) != null) {
                    if (retryMap.get(server.getServerName()).addAndGet(1) >= reconnectThreshold) {
                        //执行重连管道
                        if (server instanceof ModbusServer) {
                            ModbusServer modbusServer = (ModbusServer) server;
                            try {
                                // Waits for the disconnect, then reconnects. The counter is reset
                                // in finally either way, so another attempt needs another 20
                                // failures.
                                modbusServer.master.disconnect().get();
                                modbusServer.master.connect().get();
                            } catch (InterruptedException | ExecutionException interruptedException) {
                                interruptedException.printStackTrace();
                            } finally {
                                //重连后，把重试置成0
                                retryMap.get(server.getServerName()).set(0);
                            }
                        }
                    }
                } else {
                    retryMap.put(server.getServerName(), new AtomicInteger(1));
                }
            } finally {
                // byteBuf is only set once a known function code took the response data, and it is
                // released whether decoding succeeded or not.
                if (byteBuf != null) {
                    ReferenceCountUtil.release(byteBuf);
                }
            }
        });
    }

    /**
     * Each branch pulls the station and the node list out of its request type; single-node types
     * are wrapped in a one-element list. A request matching none of these types is ignored and
     * nothing is counted.
     */
    public void resolve(Future<Response> future, Request requestBody, Server modbusService) {
        if (requestBody instanceof RequestBody) {
            RequestBody req = (RequestBody) requestBody;
            RequestNode requestNode = req.getRequestNode();
            Station station = req.getStation();
            resolve(future, Collections.singletonList(requestNode), modbusService, station);
        }

        if (requestBody instanceof BatchRequestBody) {
            BatchRequestBody req = (BatchRequestBody) requestBody;
            List<RequestNode> requestNodeList = req.getRequestNodeList();
            Station station = req.getStation();
            resolve(future, requestNodeList, modbusService, station);
        }

        if (requestBody instanceof TcpRequestBody) {
            TcpRequestBody req = (TcpRequestBody) requestBody;
            RequestNode requestNode = req.getRequestNode();
            Station station = req.getStation();
            resolve(future, Collections.singletonList(requestNode), modbusService, station);
        }

        if (requestBody instanceof BatchTcpRequestBody) {
            BatchTcpRequestBody req = (BatchTcpRequestBody) requestBody;
            List<RequestNode> requestNodeList = req.getRequestNodeList();
            Station station = req.getStation();
            resolve(future, requestNodeList, modbusService, station);
        }

        if (requestBody instanceof SingleRtuRequest) {
            SingleRtuRequest req = (SingleRtuRequest) requestBody;
            RequestNode requestNode = req.getRequestNode();
            Station station = req.getStation();
            resolve(future, Collections.singletonList(requestNode), modbusService, station);
        }

        if (requestBody instanceof BatchRtuRequest) {
            BatchRtuRequest req = (BatchRtuRequest) requestBody;
            List<RequestNode> requestNodeList = req.getRequestNodes();
            Station station = req.getStation();
            resolve(future, requestNodeList, modbusService, station);
        }

        if (requestBody instanceof SinglePassiveTcpRequest) {
            SinglePassiveTcpRequest req = (SinglePassiveTcpRequest) requestBody;
            List<RequestNode> requestNodeList = req.getRequestNodes();
            Station station = req.getStation();
            resolve(future, requestNodeList, modbusService, station);
        }
        if (requestBody instanceof BatchPassiveTcpRequest) {
            BatchPassiveTcpRequest req = (BatchPassiveTcpRequest) requestBody;
            List<RequestNode> requestNodeList = req.getRequestNodes();
            Station station = req.getStation();
            resolve(future, requestNodeList, modbusService, station);
        }

        if (requestBody instanceof PACERequest) {
            PACERequest req = (PACERequest) requestBody;
            resolve(future, req.getNodeList(), modbusService, req.getStation());
        }
    }

    /**
     * Null futures are not queued; the others wait for scanCompleteFuture.
     */
    public void add(Future<Response> future, Request requestBody, Server modbusService) {
        if (future != null) {
            tuples.add(new Tuple(future, requestBody, modbusService));
        }
    }

    @PostConstruct
    public void scanCompleteFuture() {
        // Runs every second after a one-second delay. Only futures that are done are removed and
        // dispatched; a future that never completes stays in the queue.
        scheduledExecutorService.scheduleWithFixedDelay(() -> {
            Iterator<Tuple> iterator = tuples.iterator();

            while (iterator.hasNext()) {
                Tuple tuple = iterator.next();
                Future<Response> future = tuple.getFuture();
                Request request = tuple.getModbusRequestBody();
                Server modbusService = tuple.getModbusService();

                if (future.isDone()) {
                    iterator.remove();
                    resolve(future, request, modbusService);
                }
            }
        }, 1, 1, TimeUnit.SECONDS);
    }
    @PostConstruct
    public void loopConnectionListening() {
        // The flag is read once at startup, so a later setLoopConnectionListening call neither
        // starts nor stops this task.
        if(!loopConnectionListening)return;
        scheduledExecutor.scheduleWithFixedDelay(() -> {
            try {
                // Publishes on every pass, not only on change. E.g. a last success 200 s ago gives
                // 200000 > 180000 and pushes Online=false; one 30 s ago pushes Online=true.
                // keys[0] is the server name and keys[1] the loop URL.
                for (String key : loopConnectionTimeMap.keySet()) {
                    long diff = System.currentTimeMillis() - loopConnectionTimeMap.get(key);
                    String[] keys = key.split("--");
                    if (diff > TIME_UNIT.toMillis(TIME_OUT)) {
                        if (loopConnection.get(key)!=null) {
                            putLoopConnection(keys[0], keys[1], false);
                            //推流
                            mqPublisher.send(keys[0], keys[1], "Online", false);
                            publisherProcess.send(keys[0], keys[1], "Online", false);
                        }
                    } else {
                        putLoopConnection(keys[0], keys[1], true);
                        //推流
                        mqPublisher.send(keys[0], keys[1], "Online", true);
                        publisherProcess.send(keys[0], keys[1], "Online", true);
                    }
                }
            } catch (Exception e) {
                // Logged, not rethrown: an exception out of the task would cancel its later runs.
                log.error("回路超时判断错误：{}", e.getMessage());
            }
        }, INIT_DELAY, DELAY, TIME_UNIT);
    }
    /**
     * All loop-level maps use "serverName--loopUrl" as key, and the scheduled tasks split it back
     * on "--".
     */
    public Long putLoopConnectionTimeMap(String serverName, String loopUrl, Long timestamp) {
        return loopConnectionTimeMap.put(serverName + "--" + loopUrl, timestamp);
    }

    public Long getLoopConnectionTimeMap(String serverName, String loopUrl) {
        return loopConnectionTimeMap.get(serverName + "--" + loopUrl);
    }

    public Boolean putLoopConnection(String serverName, String loopUrl, Boolean val) {
        return loopConnection.put(serverName + "--" + loopUrl, val);
    }

    public Boolean getLoopConnection(String serverName, String loopUrl) {
        return loopConnection.get(serverName + "--" + loopUrl);
    }

    @PostConstruct
    public void iaToSwitchOnListening() {
        // The station map is built once from enabled stations and keyed by loop URL. Loops of
        // stations enabled later are never in it and always take the closeLoop path below.
        if(!iaToSwitchOnListening)return;
        List<Station> stationList = stationService.enableList();
        Map<String, Station> stationMap = new HashMap<>();
        for (Station station : stationList) {
            stationMap.putIfAbsent(station.getLoopUrl(), station);
        }
        iaToSwitchOnScheduledExecutor.scheduleWithFixedDelay(() -> {
            try {
                Set<String> closeLoop = new HashSet<>();
                Set<String> switchOnLoopSet = currentToSwitchOnTimeMap.keySet();
                Set<String> switchLoopSet = currentToSwitchAllTimeMap.keySet();
                // A loop goes to closeLoop when its station is unknown, it has no phase reading
                // for 360 s, or its key contains "AH". Otherwise it is on if its last
                // above-threshold reading is under 360 s old; e.g. any reading 100 s ago but the
                // last above-threshold one 400 s ago publishes 0.
                for (String key : switchLoopSet) {
                    long diff = System.currentTimeMillis() - currentToSwitchAllTimeMap.get(key);
                    String[] keys = key.split("--");
                    //站点不在范围、超时或含AH的回路另行处理
                    if (!stationMap.containsKey(keys[1]) || diff >= TIME_UNIT.toMillis(IA_TO_SWITCH_ON_TIME_OUT) || key.contains("AH")) {
                        closeLoop.add(key);
                        continue;
                    }
                    //在范围内且超时时间内有合闸值则算合
                    if (switchOnLoopSet.contains(key) && (System.currentTimeMillis() - currentToSwitchOnTimeMap.get(key)) < TIME_UNIT.toMillis(IA_TO_SWITCH_ON_TIME_OUT)) {
                        mqPublisher.send(keys[0], keys[1], "SwitchOn", 1);
                        publisherProcess.send(keys[0], keys[1], "SwitchOn", 1);
                    } else {
                        mqPublisher.send(keys[0], keys[1], "SwitchOn", 0);
                        publisherProcess.send(keys[0], keys[1], "SwitchOn", 0);
                    }
                }
                String[] inLoop = {"T12/12AA1/ZTR11", "T11/11AA1/ZTR11", "T10/10AA1/ZTR11", "T9/9AA1/ZTR11", "T8/8AA1/ZTR11", "T7/7AA1/ZTR11", "T6/6AA1/ZTR11", "T5/5AA1/ZTR11", "T4/4AA1/ZTR11", "T3/3AA1/ZTR11", "T2/2AA1/ZTR11", "T1/1AA1/ZTR11"};
                // Loops set aside above are reported as on when the key contains "AH" or any
                // listed substring, and as off otherwise, stale ones included.
                for (String s : closeLoop) {
                    String[] keys = s.split("--");
                    if (s.contains("AH") || stringContainsInList(s, inLoop)) {
                        mqPublisher.send(keys[0], keys[1], "SwitchOn", 1);
                        publisherProcess.send(keys[0], keys[1], "SwitchOn", 1);
                    } else {
                        mqPublisher.send(keys[0], keys[1], "SwitchOn", 0);
                        publisherProcess.send(keys[0], keys[1], "SwitchOn", 0);
                    }
                }
            } catch (Exception e) {
                // Exceptions are caught so that later scheduled runs keep happening.
                log.info("回路超时判断错误" + e.getMessage());
            }
        }, IA_TO_SWITCH_ON_INIT_DELAY, IA_TO_SWITCH_ON_DELAY, IA_TO_SWITCH_ON_TIME_UNIT);
    }

    /**
     * Substring match: true if val contains any entry of list.
     */
    private Boolean stringContainsInList(String val, String[] list) {
        for (String s : list) {
            if (val.contains(s)) {
                return true;
            }
        }
        return false;
    }

    public void putIaToSwitchOnTimeMap(String serverName, String loopUrl, String node, Object value, Long timestamp) {
        // Servers whose name contains "XH" and whose first digit run parses to 26 or more, e.g.
        // "XH27" or "XH30", skip both switch-on tracking and the power calculation.
        if (serverName.contains("XH")) {
            // Only the first run of digits in the name is checked. A run too long for an int fails
            // to parse, is logged, and tracking goes on.
            String regEx = "[0-9]+";
            Pattern pattern = Pattern.compile(regEx);
            Matcher matcher = pattern.matcher(serverName);
            if (matcher.find()) {
                String group = matcher.group();
                try {
                    int num = Integer.parseInt(group);
                    if (num >= 26) {
                        return;
                    }
                } catch (Exception e) {
                    log.error(e.toString());
                }
            }
        }
        // With type "I", any Ia, Ib or Ic reading marks the loop as reporting, and a value above 0
        // also marks it as switched on; e.g. Ib=0.0 updates only currentToSwitchAllTimeMap.
        if ("I".equals(toSwitchOnType)) {
            if ("Ia".equals(node) || "Ib".equals(node) || "Ic".equals(node)) {
                currentToSwitchAllTimeMap.put(serverName + "--" + loopUrl, timestamp);
                if (Double.parseDouble(value.toString()) > 0) {
                    currentToSwitchOnTimeMap.put(serverName + "--" + loopUrl, timestamp);
                }
            }
        } else if ("U".equals(toSwitchOnType)) {
            // With type "U", loop URLs containing "G<digits>/" or "AH<digits>/" need a voltage
            // above 5, others above 200; e.g. Ua=150 counts as on only for the first kind. Any
            // other type does no switch-on tracking.
            if ("Ua".equals(node) || "Ub".equals(node) || "Uc".equals(node)) {
                currentToSwitchAllTimeMap.put(serverName + "--" + loopUrl, timestamp);
                String regEx = "G[0-9]+/";
                String regExAH = "AH[0-9]+/";
                Pattern pattern = Pattern.compile(regEx);
                Pattern patternAH = Pattern.compile(regExAH);
                Matcher matcher = pattern.matcher(loopUrl);
                Matcher matcherAH = patternAH.matcher(loopUrl);
                if (matcher.find()||matcherAH.find()) {
                    if (Double.parseDouble(value.toString()) > 5) {
                        currentToSwitchOnTimeMap.put(serverName + "--" + loopUrl, timestamp);
                    }
                } else {
                    if (Double.parseDouble(value.toString()) > 200) {
                        currentToSwitchOnTimeMap.put(serverName + "--" + loopUrl, timestamp);
                    }
                }
            }
        }


        // Once all six phase values have been cached for a loop, every new phase reading
        // republishes "PA" as mean voltage times summed current; e.g. Ua=Ub=Uc=220 with Ia=1,
        // Ib=2, Ic=3 gives 220 × 6 = 1320. Cached values are never removed.
        if (Arrays.asList(nodeList).contains(node)) {
            ui2pValueMap.put(serverName + "--" + loopUrl + node, Double.parseDouble(value.toString()));
            for (String s : nodeList) {
                if (!ui2pValueMap.containsKey(serverName + "--" + loopUrl + s)) {
                    return;
                }
            }
            try {
                double ia = ui2pValueMap.get(serverName + "--" + loopUrl + "Ia");
                double ib = ui2pValueMap.get(serverName + "--" + loopUrl + "Ib");
                double ic = ui2pValueMap.get(serverName + "--" + loopUrl + "Ic");
                double ua = ui2pValueMap.get(serverName + "--" + loopUrl + "Ua");
                double ub = ui2pValueMap.get(serverName + "--" + loopUrl + "Ub");
                double uc = ui2pValueMap.get(serverName + "--" + loopUrl + "Uc");
                double pa = ((ua + ub + uc) / 3) * (ia + ib + ic);
                mqPublisher.send(serverName, loopUrl, "PA", pa);
                publisherProcess.send(serverName, loopUrl, "PA", pa);
            } catch (Exception e) {
                log.error("视在功率计算错误：{}", e.getMessage());
            }

        }
    }

    /**
     * Last switch-on time in epoch millis, or null if the loop never passed its threshold.
     */
    public Long getIaToSwitchOnTimeMap(String serverName, String loopUrl) {
        return currentToSwitchOnTimeMap.get(serverName + "--" + loopUrl);
    }


    /**
     * The two sinks are independent: a failing publish does not stop the save, and neither failure
     * reaches the caller.
     */
    public void send(RequestNode requestNode, Station station, Object res) {
        try {
            publisherProcess.send(requestNode, station, res);
        } catch (Exception e) {
            log.error(e.toString());
        }

        try {
            messageSaveProcess.send(requestNode, station, res);
        } catch (Exception e) {
            log.error(e.toString());
        }
    }


    /**
     * Returns true to keep the value. Nodes without rules are kept; a node with rules whose value
     * does not parse as a double is dropped. Rules are checked in order, and any rule that rejects
     * drops the value.
     */
    public Boolean dataFilter(String serverName, String loopUrl, String node, Object val) {
        //若没有数据过滤或其他问题直接跳过
        if (listDataFiltering.size() == 0 || !mapDataFiltering.containsKey(node)) {
            return true;
        }

        //是需要进行过滤的数据解析成double，若解析不了直接过滤
        try {
            Double.parseDouble(val.toString());
        } catch (Exception e) {
            return false;
        }

        //获取该数据过滤要求的过滤类型
        List<DataFiltering> dataFilterings = mapDataFiltering.get(node);
        if (dataFilterings.size() == 0) {
            return true;
        }

        //遍历过滤要求
        for (DataFiltering dataFiltering : dataFilterings) {
            switch (dataFiltering.getFilterType().intern()) {
                // Compared against the last accepted value only when that value is above 0. With a
                // last value of 100 and the default multiple 5, 600 and 90 are dropped and 150 is
                // kept. The accepted value becomes the new baseline before later rules run, so it
                // stays stored even if a later rule rejects it.
                case "Increment":
                    //判断是否有上次大于0的值（上次值为0时不作为比较基准）
                    if (dataFilteringValMap.containsKey(serverName + loopUrl + node) && dataFilteringValMap.get(serverName + loopUrl + node) > 0) {
                        //判读值是否再大于上次值的设定倍数(默认5)之内
                        if (dataFiltering.getMultiple() != null) {
                            if ((Double) val > dataFilteringValMap.get(serverName + loopUrl + node) * dataFiltering.getMultiple()) {
                                return false;
                            }
                        } else {
                            if ((Double) val > dataFilteringValMap.get(serverName + loopUrl + node) * DATA_FILTERING_DEFAULT_MULTIPLE) {
                                return false;
                            }
                        }

                        //判断上次值若不为0，该次值不能为0
                        if ((Double) val == 0 && dataFilteringValMap.get(serverName + loopUrl + node) != 0) {
                            return false;
                        }

                        //判断该次值如小于上一个值，那么放弃该次值
                        if ((Double) val < dataFilteringValMap.get(serverName + loopUrl + node)) {
                            return false;
                        }
                    }

                    //判断当次不小于0
                    if ((Double) val < 0) {
                        return false;
                    }

                    //满足过滤要求加入更新map
                    dataFilteringValMap.put(serverName + loopUrl + node, (Double) val);
                    break;
                // Bounds are inclusive: with max 100, 100 is kept and 100.5 is dropped. A missing
                // bound is not checked.
                case "Threshold_Value":
                    BigDecimal v = BigDecimal.valueOf(Double.parseDouble(val.toString()));
                    //判断设置的上下限，不符合直接不要
                    if (dataFiltering.getMax() != null) {
                        if (v.compareTo(dataFiltering.getMax()) > 0) {
                            return false;
                        }
                    }
                    if (dataFiltering.getMin() != null) {
                        if (v.compareTo(dataFiltering.getMin()) < 0) {
                            return false;
                        }
                    }

                    break;
                default:
                    break;
            }
        }
        return true;
    }

    /**
     * Replaces both the rule list and the per-node grouping. Collectors.groupingBy throws on a
     * null key, so every rule must name a node.
     */
    public void dataFilteringInit() {
        listDataFiltering = dataFilteringService.list();
        mapDataFiltering = listDataFiltering.stream().collect(Collectors.groupingBy(DataFiltering::getNode));
    }


    /**
     * Maps loop URL to its online flag. A loop URL seen under two servers collapses to a single
     * entry, and whichever key is iterated last wins.
     */
    public Map<String, Boolean> getLoopConnection() {
        HashMap<String, Boolean> temp = new HashMap<>();
        for (String k : loopConnection.keySet()) {
            String[] split = k.split("--");
            temp.put(split[1],loopConnection.get(k));
        }
        return temp;
    }
    public void setIaToSwitchOnListening(final boolean iaToSwitchOnListening) {
        this.iaToSwitchOnListening = iaToSwitchOnListening;
    }

    public void setToSwitchOnType(final String toSwitchOnType) {
        this.toSwitchOnType = toSwitchOnType;
    }

    public void setLoopConnectionListening(final boolean loopConnectionListening) {
        this.loopConnectionListening = loopConnectionListening;
    }

    /**
     * Holds a pending response together with the request that produced it and its server, so the
     * scanner can recover the station and the node list once the future completes.
     */
    @Data
    @ToString
    public static class Tuple {
        private Future<Response> future;

        private Request modbusRequestBody;

        private Server modbusService;

        public Tuple(Future<Response> future,  Request modbusRequestBody, Server modbusService) {
            this.future = future;
            this.modbusRequestBody = modbusRequestBody;
            this.modbusService = modbusService;
        }

    }
}
