/*
 * Exposes HTTP GET endpoints that read live device data for a station, send one-off register
 * reads, and return recent stored values for a meter. Each Server is created on first use from its
 * stored ServerConfig, chosen by protocol, and cached in serverMap, which every endpoint and
 * concurrent call shares. The two data endpoints pick the station's requests from
 * ModbusInfoManager, or in v2 build them from the station's node table. They submit each request
 * and poll the futures about every 50 ms for roughly 3 s, merging what DataService.resolve returns
 * for finished ones. Results are returned with the node definitions for the station.
 */
package com.lordara.eboxjava.api;

import com.baomidou.mybatisplus.core.conditions.Wrapper;
import com.baomidou.mybatisplus.core.toolkit.Wrappers;
import com.baomidou.mybatisplus.core.toolkit.support.SFunction;
import com.lordara.eboxjava.config.DataSource;
import com.lordara.eboxjava.config.DataSourcesType;
import com.lordara.eboxjava.entity.DataType;
import com.lordara.eboxjava.entity.DeviceProtocol;
import com.lordara.eboxjava.entity.RequestNode;
import com.lordara.eboxjava.entity.ServerConfig;
import com.lordara.eboxjava.entity.Station;
import com.lordara.eboxjava.influx.InfluxService;
import com.lordara.eboxjava.mapper.ModbusNodeMapper;
import com.lordara.eboxjava.modbus.DataResolve;
import com.lordara.eboxjava.modbus.ModbusInfoManager;
import com.lordara.eboxjava.modbus.ModbusServer;
import com.lordara.eboxjava.modbus.request.BatchRequestBody;
import com.lordara.eboxjava.modbus.request.RequestBody;
import com.lordara.eboxjava.modbus.request.RequestBodyFactory;
import com.lordara.eboxjava.modbustcp.ModbusTcpServer;
import com.lordara.eboxjava.modbustcp.request.BatchTcpRequestBody;
import com.lordara.eboxjava.modbustcp.request.TcpRequestBody;
import com.lordara.eboxjava.pace.PACERequest;
import com.lordara.eboxjava.pace.PACEServer;
import com.lordara.eboxjava.passivetcp.PassiveTcpServer;
import com.lordara.eboxjava.passivetcp.PassiveTcpSingleRequestServer;
import com.lordara.eboxjava.passivetcp.request.BatchPassiveTcpRequest;
import com.lordara.eboxjava.passivetcp.request.SinglePassiveTcpRequest;
import com.lordara.eboxjava.proto.Request;
import com.lordara.eboxjava.proto.Server;
import com.lordara.eboxjava.rtu.RtuServer;
import com.lordara.eboxjava.rtu.request.BatchRtuRequest;
import com.lordara.eboxjava.rtu.request.SingleRtuRequest;
import com.lordara.eboxjava.service.DataService;
import com.lordara.eboxjava.service.DeviceProtocolService;
import com.lordara.eboxjava.service.ModbusNodeService;
import com.lordara.eboxjava.service.ServerService;
import com.lordara.eboxjava.service.StationService;
import com.lordara.eboxjava.sse.controller.SseController;
import com.lordara.eboxjava.util.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@DataSource(dataSource = DataSourcesType.EBOX_SELF)
public class DataController {

    private static final Logger log = LoggerFactory.getLogger(DataController.class);

    @Autowired
    private StationService stationService;

    @Autowired
    private ModbusInfoManager infoManager;

    @Autowired
    private DataService dataService;

    @Autowired
    private ServerService serverService;

    @Autowired
    private ModbusNodeMapper modbusNodeMapper;

    @Autowired
    private ModbusNodeService modbusNodeService;

    @Resource
    private RequestBodyFactory requestBodyFactory;


    @Resource
    private DeviceProtocolService deviceProtocolService;

    @Resource
    private InfluxService influxService;

    @Autowired
    private SseController sseController;


    /**
     * Cache of Server instances keyed by server name, filled lazily by every endpoint through
     * putIfAbsent; the shown code never removes entries. When two first calls race, both build a
     * Server, only the first stored one stays cached, and each caller still uses its own instance
     * for that call.
     */
    private ConcurrentHashMap<String, Server> serverMap = new ConcurrentHashMap<>();

    /**
     * Total polling budget in milliseconds; responses not done by then are left out of the
     * returned data.
     */
    private final static long TIME_OUT = 3000;

    /**
     * Pause in milliseconds before each polling pass; with the 3000 ms budget the loop makes at
     * most about 60 passes.
     */
    private final static long SLEEP = 50;

    /**
     * Collects current readings for one station from the requests already prepared for its server,
     * and returns them with the node definitions of its device protocol.
     */
    @GetMapping("/data")
    public Response<?> data(@RequestParam Integer stationId) throws IOException, ExecutionException, InterruptedException {
        Station stationById = stationService.getById(stationId);

        // An unknown station id ends the call here with a failed response, before any server is
        // created.
        if (null == stationById) {
            return Response.failed("为查询到对应站号关联，请更换对应站号ID查询！");
        }
        Server server = serverMap.get(stationById.getServerName());
        // On a cache miss the server config is loaded by the station's server name and the Server
        // subclass is chosen by its protocol; an unlisted protocol throws.
        if (server == null) {
            ServerConfig serverConfig = serverService.getOne(Wrappers.<ServerConfig>lambdaQuery().eq(ServerConfig::getName, stationById.getServerName()));
            ServerConfig.Proto proto = serverConfig.getProto();
            switch (proto) {
                case MODBUS:
                    server = new ModbusServer(serverConfig, sseController);
                    break;
                case PACE:
                    server = new PACEServer(serverConfig);
                    break;
                case MODBUSTCP:
                    server = new ModbusTcpServer(serverConfig, sseController);
                    break;
                case RTU:
                    server = new RtuServer(serverConfig);
                    break;
                case PASSIVETCP:
                    server = new PassiveTcpServer(serverConfig);
                    break;
                case PASSIVETCPSR:
                    server = new PassiveTcpSingleRequestServer(serverConfig);
                    break;
                default:
                    throw new RuntimeException("未知的协议类型: " + proto);
            }
            // The entry is stored under the name the server reports, while lookups above use the
            // station's server name.
            serverMap.putIfAbsent(server.getServerName(), server);
        }
        //根据name获取RequestList
        Map<String, List<Request>> requestListMap = infoManager.getRequestListMap();
        // A missing or empty list skips all device traffic, so "data" comes back as an empty map
        // while "nodes" is still filled.
        List<Request> requests = requestListMap.get(stationById.getServerName());
        //装载重新封装后的data
        Map<String, Object> result = new HashMap<>();
        if (null != requests && requests.size() > 0) {
            // Each request type carries its own Station, so the id is read through the matching
            // cast. A request of an unlisted type leaves the id null and is dropped, because
            // equals(null) is false. The checks are independent, so a request matching several
            // types takes the id from the last match.
            List<Request> currentStationRequestList = requests.stream()
                    .filter(requestBody -> {
                        Integer tempStationId = null;
                        if (requestBody instanceof RequestBody) {
                            RequestBody req = (RequestBody) requestBody;
                            tempStationId = req.getStation().getId();
                        }
                        if (requestBody instanceof BatchRequestBody) {
                            BatchRequestBody req = (BatchRequestBody) requestBody;
                            tempStationId = req.getStation().getId();
                        }
                        if (requestBody instanceof TcpRequestBody) {
                            TcpRequestBody req = (TcpRequestBody) requestBody;
                            tempStationId = req.getStation().getId();
                        }
                        if (requestBody instanceof BatchTcpRequestBody) {
                            BatchTcpRequestBody req = (BatchTcpRequestBody) requestBody;
                            tempStationId = req.getStation().getId();
                        }
                        if (requestBody instanceof SingleRtuRequest) {
                            SingleRtuRequest req = (SingleRtuRequest) requestBody;
                            tempStationId = req.getStation().getId();
                        }
                        if (requestBody instanceof BatchRtuRequest) {
                            BatchRtuRequest req = (BatchRtuRequest) requestBody;
                            tempStationId = req.getStation().getId();
                        }
                        if (requestBody instanceof SinglePassiveTcpRequest) {
                            SinglePassiveTcpRequest req = (SinglePassiveTcpRequest) requestBody;
                            tempStationId = req.getStation().getId();
                        }
                        if (requestBody instanceof BatchPassiveTcpRequest) {
                            BatchPassiveTcpRequest req = (BatchPassiveTcpRequest) requestBody;
                            tempStationId = req.getStation().getId();
                        }
                        if (requestBody instanceof PACERequest) {
                            tempStationId = ((PACERequest) requestBody).getStation().getId();
                        }
                        return stationById.getId().equals(tempStationId);
                    })
                    .collect(Collectors.toList());
            List<DataResolve.Tuple> requestList = new ArrayList<>(currentStationRequestList.size());
            // Every request is submitted before any waiting starts, so device round trips overlap.
            // Each future is kept with its request and server because resolve needs all three.
            for (Request request : currentStationRequestList) {
                Future<com.lordara.eboxjava.proto.Response> responseFuture = server.request(request);
                requestList.add(new DataResolve.Tuple(responseFuture, request, server));
            }
            long startTime = System.currentTimeMillis();
            // Example: with two futures where one finishes at 120 ms and the other never does, the
            // first is resolved on the pass at about 150 ms. The second stays until elapsed time
            // passes 3000 ms, then the loop ends and its values are absent.
            while (requestList.size() > 0) {
                TimeUnit.MILLISECONDS.sleep(SLEEP);
                //如果时间大于TIME_OUT如果执行不完，直接返回
                if (System.currentTimeMillis() - startTime > TIME_OUT) {
                    break;
                }
                Iterator<DataResolve.Tuple> iterator = requestList.iterator();
                while (iterator.hasNext()) {
                    // The budget is checked again inside a sweep, so a sweep that runs past it
                    // stops before inspecting the remaining futures.
                    if (System.currentTimeMillis() - startTime <= TIME_OUT) {
                        log.error("记录触发采集返回执行次数时，是否重复执行" + requestList.size() + "---" + new Date());
                        DataResolve.Tuple tuple = iterator.next();
                        Future<com.lordara.eboxjava.proto.Response> future = tuple.getFuture();
                        Request request = tuple.getModbusRequestBody();
                        Server modbusService = tuple.getModbusService();
                        // Only finished futures are removed, through the iterator so the sweep
                        // stays valid. Their resolved maps are merged, and a key returned by
                        // several requests keeps the value from the last one resolved.
                        if (future.isDone()) {
                            //返回结果后删除future
                            iterator.remove();
                            result.putAll(dataService.resolve(future, request, modbusService));
                        }
                    } else {
                        break;
                    }
                }
            }
        }
        // Nodes come from the device protocol's telemetry table; without a protocol, "nodes" is an
        // empty list.
        DeviceProtocol deviceProtocol = deviceProtocolService.getById(stationById.getDeviceProtocolId());
        List<RequestNode> list = new ArrayList<>();
        if (null != deviceProtocol) {
            list = modbusNodeMapper.list(deviceProtocol.getTelemetryTableName());
        }
        // The response body always has exactly two keys: "data" with the merged readings and
        // "nodes" with the node definitions.
        Map<String, Object> data = new HashMap<>(2);
        data.put("data", result);
        data.put("nodes", list);
        return Response.success(data);
    }

    /**
     * Same flow as /data, except that when the manager holds no requests for the server, requests
     * and nodes are built from the station's own node table. There are also more fallbacks for the
     * node list.
     */
    @GetMapping("/data/v2")
    public Response<?> dataV2(@RequestParam Integer stationId) throws IOException, ExecutionException, InterruptedException {
        Station stationById = stationService.getById(stationId);

        if (null == stationById) {
            return Response.failed("为查询到对应站号关联，请更换对应站号ID查询！");
        }
        Server server = serverMap.get(stationById.getServerName());
        if (server == null) {
            ServerConfig serverConfig = serverService.getOne(Wrappers.<ServerConfig>lambdaQuery().eq(ServerConfig::getName, stationById.getServerName()));
            ServerConfig.Proto proto = serverConfig.getProto();
            switch (proto) {
                case MODBUS:
                    server = new ModbusServer(serverConfig, sseController);
                    break;
                case PACE:
                    server = new PACEServer(serverConfig);
                    break;
                case MODBUSTCP:
                    server = new ModbusTcpServer(serverConfig, sseController);
                    break;
                case RTU:
                    server = new RtuServer(serverConfig);
                    break;
                case PASSIVETCP:
                    server = new PassiveTcpServer(serverConfig);
                    break;
                case PASSIVETCPSR:
                    server = new PassiveTcpSingleRequestServer(serverConfig);
                    break;
                default:
                    throw new RuntimeException("未知的协议类型: " + proto);
            }
            serverMap.putIfAbsent(server.getServerName(), server);
        }
        //根据name获取RequestList
        Map<String, List<Request>> requestListMap = infoManager.getRequestListMap();
        List<Request> requests = requestListMap.get(stationById.getServerName());
        //装载重新封装后的data
        Map<String, Object> result = new HashMap<>();
        List<Request> currentStationRequestList = new ArrayList<>();
        List<RequestNode> nodeList = new ArrayList<>();
        if (null != requests && requests.size() > 0) {
            // This filter uses an else-if chain, so the first matching type supplies the station
            // id; unlisted types are dropped as in /data.
            currentStationRequestList = requests.stream()
                    .filter(requestBody -> {
                        Integer tempStationId = null;
                        if (requestBody instanceof RequestBody) {
                            RequestBody req = (RequestBody) requestBody;
                            tempStationId = req.getStation().getId();
                        } else if (requestBody instanceof BatchRequestBody) {
                            BatchRequestBody req = (BatchRequestBody) requestBody;
                            tempStationId = req.getStation().getId();
                        } else if (requestBody instanceof TcpRequestBody) {
                            TcpRequestBody req = (TcpRequestBody) requestBody;
                            tempStationId = req.getStation().getId();
                        } else if (requestBody instanceof BatchTcpRequestBody) {
                            BatchTcpRequestBody req = (BatchTcpRequestBody) requestBody;
                            tempStationId = req.getStation().getId();
                        } else if (requestBody instanceof SingleRtuRequest) {
                            SingleRtuRequest req = (SingleRtuRequest) requestBody;
                            tempStationId = req.getStation().getId();
                        } else if (requestBody instanceof BatchRtuRequest) {
                            BatchRtuRequest req = (BatchRtuRequest) requestBody;
                            tempStationId = req.getStation().getId();
                        } else if (requestBody instanceof SinglePassiveTcpRequest) {
                            SinglePassiveTcpRequest req = (SinglePassiveTcpRequest) requestBody;
                            tempStationId = req.getStation().getId();
                        } else if (requestBody instanceof BatchPassiveTcpRequest) {
                            BatchPassiveTcpRequest req = (BatchPassiveTcpRequest) requestBody;
                            tempStationId = req.getStation().getId();
                        } else if (requestBody instanceof PACERequest) {
                            tempStationId = ((PACERequest) requestBody).getStation().getId();
                        }
                        return stationById.getId().equals(tempStationId);
                    })
                    .collect(Collectors.toList());
        } else {
            // Fallback path: nodeList is set before the factory runs, so if request building
            // throws, the nodes are still kept for the response. The exception is only logged and
            // the request list stays empty, which skips the polling below.
            try {
                List<RequestNode> requestNodes = modbusNodeService.listR(stationById.getNodeTab());
                nodeList = requestNodes;
                // The factory receives the server's configured protocol, so the built requests
                // match the cached server's type.
                currentStationRequestList = requestBodyFactory.createRequestList(
                        requestNodes,
                        stationById,
                        server.getServerConfig().getProto());
            } catch (Exception e) {
                log.error(e.toString());
            }
        }
        // Submission and polling are the same as in /data and run for requests from either source.
        List<DataResolve.Tuple> requestList = new ArrayList<>(currentStationRequestList.size());
        for (Request request : currentStationRequestList) {
            Future<com.lordara.eboxjava.proto.Response> responseFuture = server.request(request);
            requestList.add(new DataResolve.Tuple(responseFuture, request, server));
        }
        long startTime = System.currentTimeMillis();
        while (requestList.size() > 0) {
            TimeUnit.MILLISECONDS.sleep(SLEEP);
            //如果时间大于TIME_OUT如果执行不完，直接返回
            if (System.currentTimeMillis() - startTime > TIME_OUT) {
                break;
            }
            Iterator<DataResolve.Tuple> iterator = requestList.iterator();
            while (iterator.hasNext()) {
                if (System.currentTimeMillis() - startTime <= TIME_OUT) {
                    log.error("记录触发采集返回执行次数时，是否重复执行" + requestList.size() + "---" + new Date());
                    DataResolve.Tuple tuple = iterator.next();
                    Future<com.lordara.eboxjava.proto.Response> future = tuple.getFuture();
                    Request request = tuple.getModbusRequestBody();
                    Server modbusService = tuple.getModbusService();
                    if (future.isDone()) {
                        //返回结果后删除future
                        iterator.remove();
                        result.putAll(dataService.resolve(future, request, modbusService));
                    }
                } else {
                    break;
                }
            }
        }
        DeviceProtocol deviceProtocol = deviceProtocolService.getById(stationById.getDeviceProtocolId());
        List<RequestNode> list = new ArrayList<>();
        // Node list priority: the device protocol's telemetry table first, then the nodes read in
        // the fallback. nodeList is never null here, so without a protocol it is used, and it is
        // empty unless the fallback ran.
        if (null != deviceProtocol) {
            list = modbusNodeMapper.list(deviceProtocol.getTelemetryTableName());
        } else if (null != nodeList) {
            list = nodeList;
        }if (list.isEmpty()){
            try {
                list = modbusNodeService.listR(stationById.getNodeTab());
            } catch (Exception e) {
                log.error(e.toString());
            }
        }
        Map<String, Object> data = new HashMap<>(2);
        data.put("data", result);
        data.put("nodes", list);
        return Response.success(data);
    }

    /**
     * Sends one read request built from query parameters and returns success at once, without
     * waiting for or returning the device reply. Only MODBUS servers can be created here, so an
     * uncached server of another protocol throws. A cached non-MODBUS server skips the request and
     * still reports success.
     */
    @GetMapping("/customRequest")
    public Response<?> customRequest(String serverName, int stationId, int functionCode, int address, int length) throws IOException {
        Server server = serverMap.get(serverName);
        if (server == null) {
            ServerConfig serverConfig = serverService.getOne(Wrappers.<ServerConfig>lambdaQuery().eq(ServerConfig::getName, serverName));
            ServerConfig.Proto proto = serverConfig.getProto();
            switch (proto) {
                case MODBUS:
                    server = new ModbusServer(serverConfig, sseController);
                    break;
                default:
                    throw new RuntimeException("未知的协议类型: " + proto);
            }
            serverMap.putIfAbsent(server.getServerName(), server);
        }
        if (server.getServerConfig().getProto() == ServerConfig.Proto.MODBUS) {
            // requestBody in test
            switch (functionCode) {
                // Function codes 1 to 4 fall through to the same single-read request; any other
                // code throws.
                case 0x01:
                case 0x02:
                case 0x03:
                case 0x04:
                    RequestNode requestNode = new RequestNode();
                    // The address becomes at least four lowercase hex digits, for example 300
                    // gives "012c"; values above 0xFFFF give more digits.
                    requestNode.setStartHex(String.format("%04x", address));
                    requestNode.setDataLen(length);
                    requestNode.setNode("test");
                    requestNode.setDesc("");
                    requestNode.setType(DataType.HEX);
                    requestNode.setEnable(1);

                    // A throwaway Station is built for this call only. Its loop url joins server
                    // name and station id, for example server "line1" and station 3 give
                    // "line1-3".
                    Station station = new Station();
                    station.setStationId(stationId);
                    station.setLoopUrl(serverName + "-" + stationId);
                    station.setFuncCode(functionCode);
                    Request request = new RequestBody(
                            requestNode, station
                    );
                    // The returned future is not kept, so the outcome of this read is not seen by
                    // this method.
                    server.request(request);
                    break;
                default:
                    throw new RuntimeException("不支持的功能码");
            }
        }
        return Response.success();
    }

    /**
     * Parses a hex request frame written as text and sends it as the same single read that
     * /customRequest builds. Server creation and the non-MODBUS case behave as there.
     */
    @GetMapping("/customIssueRequest")
    public Response<?> customIssueRequest(String serverName, String issue) throws IOException {
        Server server = serverMap.get(serverName);
        if (server == null) {
            ServerConfig serverConfig = serverService.getOne(Wrappers.<ServerConfig>lambdaQuery().eq(ServerConfig::getName, serverName));
            ServerConfig.Proto proto = serverConfig.getProto();
            switch (proto) {
                case MODBUS:
                    server = new ModbusServer(serverConfig, sseController);
                    break;
                default:
                    throw new RuntimeException("未知的协议类型: " + proto);
            }
            serverMap.putIfAbsent(server.getServerName(), server);
        }
        if (server.getServerConfig().getProto() == ServerConfig.Proto.MODBUS) {
            //处理数据:去除空白、回车、换行等
            issue = issue.replaceAll("\\s+", "");
            Integer stationId = null;
            Integer functionCode = null;
            Integer address = null;
            Integer length = null;
            // At least four hex characters are needed for the station and function code; shorter
            // input returns a failed response.
            if (issue.length() < 4) {
                return Response.failed("报文不符合规范");
            }
            //解析站号
            stationId = Integer.valueOf(issue.substring(0, 2), 16);
            //解析功能码
            functionCode = Integer.valueOf(issue.substring(2, 4), 16);
            // Read codes need exactly 12 characters: station(2), function(2), address(4),
            // length(4), with no checksum. Example: "0103000A0002" gives station 1, function 3,
            // address 10 and length 2. Other codes skip this parsing and are rejected by the
            // switch below.
            if (functionCode == 0x03 || functionCode == 0x04 || functionCode == 0x01 || functionCode == 0x02) {
                //数据符合规范
                if (issue.length() != 12) {
                    return Response.failed("报文不符合规范");
                }
                //解析地址
                address = Integer.valueOf(issue.substring(4, 8), 16);
                //解析长度
                length = Integer.valueOf(issue.substring(8, 12), 16);
            }
            switch (functionCode) {
                case 0x01:
                case 0x02:
                case 0x03:
                case 0x04:
                    RequestNode requestNode = new RequestNode();
                    // Address 10 from the example becomes "000a", so the parsed frame and the node
                    // start agree.
                    requestNode.setStartHex(String.format("%04x", address));
                    requestNode.setDataLen(length);
                    requestNode.setNode("test");
                    requestNode.setDesc("");
                    requestNode.setType(DataType.HEX);
                    requestNode.setEnable(1);
                    Station station = new Station();
                    station.setStationId(stationId);
                    station.setLoopUrl(serverName + "-" + stationId);
                    station.setFuncCode(functionCode);
                    Request request = new RequestBody(
                            requestNode, station
                    );
                    // As in /customRequest, the response future is dropped and success is returned
                    // without waiting.
                    server.request(request);
                    break;
                default:
                    throw new RuntimeException("不支持的功能码");
            }
        }
        return Response.success();
    }

    /**
     * Wraps InfluxService.lastNodeValues for the given meter number with the window argument
     * "60m"; no server or station lookup is involved.
     */
    @GetMapping("/meterData/db")
    public Response<?> meterData(String meterNo) {
        return Response.success(influxService.lastNodeValues(meterNo, "60m"));
    }

}
