/*
 * Turns the answer to a device poll into a map of named readings. The public resolve(Future,
 * Request, Server) takes the station and node list out of whichever request type it gets. The
 * private resolve waits for the response, picks the data buffer by the station's function code and
 * walks the nodes in order. resolve(ByteBuf, ...) decodes one node from the buffer's current
 * reader position. All nodes share one buffer, so each decode moves the read position on for the
 * next one, and the buffer is released once the walk ends.
 */
package com.lordara.eboxjava.service;

import com.alibaba.fastjson.JSON;
import com.lordara.eboxjava.entity.RequestNode;
import com.lordara.eboxjava.entity.Station;
import com.lordara.eboxjava.modbus.CustomFunCode;
import com.lordara.eboxjava.modbus.JsEngineProcess;
import com.lordara.eboxjava.modbus.data.IoResolveProcess;
import com.lordara.eboxjava.modbus.data.MappingResponse;
import com.lordara.eboxjava.modbus.data.TemperatureResolveProcess;
import com.lordara.eboxjava.modbus.request.BatchRequestBody;
import com.lordara.eboxjava.modbus.request.RequestBody;
import com.lordara.eboxjava.modbustcp.request.BatchTcpRequestBody;
import com.lordara.eboxjava.modbustcp.request.TcpRequestBody;
import com.lordara.eboxjava.pace.PACERequest;
import com.lordara.eboxjava.passivetcp.request.BatchPassiveTcpRequest;
import com.lordara.eboxjava.passivetcp.request.SinglePassiveTcpRequest;
import com.lordara.eboxjava.proto.Request;
import com.lordara.eboxjava.proto.Response;
import com.lordara.eboxjava.proto.Server;
import com.lordara.eboxjava.rtu.request.BatchRtuRequest;
import com.lordara.eboxjava.rtu.request.SingleRtuRequest;
import com.lordara.eboxjava.util.ByteUtil;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.util.ReferenceCountUtil;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import javax.script.ScriptException;

import org.openjdk.nashorn.api.scripting.ScriptObjectMirror;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class DataService {

    private static final Logger log = LoggerFactory.getLogger(DataService.class);

    /**
     * Runs a node's script function over its decoded value.
     */
    @Autowired
    private JsEngineProcess jsEngineProcess;

    /**
     * IO and TEMPERATURE_ARRAY nodes are handed to these two processors together with the station,
     * server and shared buffer.
     */
    @Autowired
    private IoResolveProcess ioResolveProcess;

    @Autowired
    private TemperatureResolveProcess temperatureResolveProcess;

    /**
     * Each instanceof test is independent and the last match sets the result; a request of none of
     * these types yields an empty map. Single-node types are wrapped with singletonList so both
     * shapes go through the same list walk.
     */
    public Map<String, Object> resolve(Future<Response> future, Request requestBody, Server modbusService) {
        Map<String, Object> result = new HashMap<>();

        if (requestBody instanceof RequestBody) {
            RequestBody req = (RequestBody) requestBody;
            RequestNode requestNode = req.getRequestNode();
            Station station = req.getStation();
            result = this.resolve(future, Collections.singletonList(requestNode), modbusService, station);
        }

        if (requestBody instanceof BatchRequestBody) {
            BatchRequestBody req = (BatchRequestBody) requestBody;
            List<RequestNode> requestNodeList = req.getRequestNodeList();
            Station station = req.getStation();
            result = this.resolve(future, requestNodeList, modbusService, station);
        }

        if (requestBody instanceof TcpRequestBody) {
            TcpRequestBody req = (TcpRequestBody) requestBody;
            RequestNode requestNode = req.getRequestNode();
            Station station = req.getStation();
            result = this.resolve(future, Collections.singletonList(requestNode), modbusService, station);
        }

        if (requestBody instanceof BatchTcpRequestBody) {
            BatchTcpRequestBody req = (BatchTcpRequestBody) requestBody;
            List<RequestNode> requestNodeList = req.getRequestNodeList();
            Station station = req.getStation();
            result = this.resolve(future, requestNodeList, modbusService, station);
        }

        if (requestBody instanceof SingleRtuRequest) {
            SingleRtuRequest req = (SingleRtuRequest) requestBody;
            RequestNode requestNode = req.getRequestNode();
            Station station = req.getStation();
            result = this.resolve(future, Collections.singletonList(requestNode), modbusService, station);
        }

        if (requestBody instanceof BatchRtuRequest) {
            BatchRtuRequest req = (BatchRtuRequest) requestBody;
            List<RequestNode> requestNodeList = req.getRequestNodes();
            Station station = req.getStation();
            result = this.resolve(future, requestNodeList, modbusService, station);
        }

        // Unlike the other single-node types, this one already hands over a node list, which is
        // passed on unchanged.
        if (requestBody instanceof SinglePassiveTcpRequest) {
            SinglePassiveTcpRequest req = (SinglePassiveTcpRequest) requestBody;
            List<RequestNode> requestNodeList = req.getRequestNodes();
            Station station = req.getStation();
            result = this.resolve(future, requestNodeList, modbusService, station);
        }

        if (requestBody instanceof BatchPassiveTcpRequest) {
            BatchPassiveTcpRequest req = (BatchPassiveTcpRequest) requestBody;
            List<RequestNode> requestNodeList = req.getRequestNodes();
            Station station = req.getStation();
            result = this.resolve(future, requestNodeList, modbusService, station);
        }

        if (requestBody instanceof PACERequest) {
            PACERequest req = (PACERequest) requestBody;
            result = this.resolve(future, req.getNodeList(), modbusService, req.getStation());
        }

        return result;
    }

    /**
     * Failures are logged rather than thrown, so the caller gets the entries decoded so far, or an
     * empty map when the response could not be read at all.
     */
    private Map<String, Object> resolve(Future<Response> future, List<RequestNode> requestNodeList, Server server, Station station) {
        Map<String, Object> result = new HashMap<>();
        ByteBuf byteBuf = null;
        try {
            // get() has no timeout, so this blocks until the response arrives or the future fails;
            // an ExecutionException or interruption goes to the outer catch.
            Response response = future.get();
            Integer funcCode = station.getFuncCode();
            // The function code comes from the station's configuration, not from the response; as
            // an Integer, a null value fails on unboxing here and is logged by the outer catch.
            switch (funcCode) {
                case 0x01:
                case 0x02:
                case 0x03:
                case 0x04:
                    byteBuf = response.getData();
                    break;
                case CustomFunCode.LT_HGBH:
                case 0x42: // PACE CID2 0x42/0x44: INFO 以 DATAFLAG 开头, 同样跳过
                case 0x44:
                    byteBuf = response.getData();
                    // These responses carry one extra byte ahead of the node data; reading it
                    // moves the reader index so that the first node starts at the second byte.
                    byteBuf.readByte(); // 先将第一个字节读出
                    break;
                default:
                    // Thrown before byteBuf is assigned, so the outer catch logs it and the
                    // finally block has nothing to release.
                    throw new RuntimeException("未知的功能码, " + funcCode);
            }
            if (byteBuf == null) {
                throw new RuntimeException("未处理的响应信息");
            }
            // Nodes are decoded in list order from one shared buffer, so the list must follow the
            // byte layout of the response. A node that fails, for example because fewer bytes
            // remain than its type needs, is logged and skipped, and the next node reads from
            // wherever the reader index was left.
            for (RequestNode requestNode : requestNodeList) {
                try {
                    Object res = this.resolve(byteBuf, requestNode, server, station);
                    if (res instanceof ScriptObjectMirror) {
                        ScriptObjectMirror mirror = (ScriptObjectMirror) res;
                        // Script and mapping results are spread into the map key by key, so their
                        // keys can overwrite entries from earlier nodes; any other value is stored
                        // under the node's own name.
                        mirror.forEach(result::put);
                        continue;
                    }
                    if (res instanceof MappingResponse) {
                        MappingResponse mappingResponse = (MappingResponse) res;
                        mappingResponse.forEach(result::put);
                        continue;
                    }
                    result.put(requestNode.getNode(), res);
                } catch (Throwable e) {
                    // 忽略异常处理，继续执行
                    log.error("解析失败, {}, {}, {}, {}, {}", server.getServerName(), station.getLoopUrl(), requestNode.getDesc(), e.getClass().getName(), e.getMessage());
                }
            }
        } catch (Throwable e) {
            List<String> nodes = requestNodeList.stream().map(RequestNode::getDesc).collect(Collectors.toList());
            log.error("超时或执行错误，{}, {}, {}, {}", server.getServerName(), station.getLoopUrl(), JSON.toJSONString(nodes), e.getMessage());
        } finally {
            if (byteBuf != null) {
                // The response's data buffer is released here once all nodes are decoded, so
                // callers should not read it after this call.
                ReferenceCountUtil.release(byteBuf);
            }
        }
        return result;
    }

    /**
     * Decodes one node at the reader index according to its type, scales numeric values by the
     * node's coefficient, and then applies the node's script if one is set.
     */
    @Transactional(rollbackFor = Exception.class)
    public Object resolve(ByteBuf byteBuf, RequestNode requestNode, Server server, Station station) throws ScriptException, NoSuchMethodException {
        Object res = null;
        // Values are read big-endian with these widths: BOOL and BYTE take 1 byte; SHORT and
        // U_SHORT take 2; FLOAT, U_INT and unlisted types take 4; LONG and DOUBLE take 8.
        switch (requestNode.getType()) {
            case TEMPERATURE_ARRAY:
                res = temperatureResolveProcess.resolve(station, server, byteBuf, requestNode);
                break;
            case IO:
                res = ioResolveProcess.resolve(station, server, byteBuf, requestNode);
                break;
            case HEX:
                res = ByteUtil.toHexString(byteBuf);
                break;
            case BIN:
                res = ByteUtil.toBinStr(byteBuf);
                break;
            case SHORT_BIN:
                byte[] shortBytes = new byte[2];
                byteBuf.readBytes(shortBytes);
                // The two bytes are copied into a buffer of their own so the binary-string helper
                // gets just those bytes; finally releases it even if the helper throws.
                ByteBuf shortTemp = Unpooled.buffer(2); // 2字节
                try {
                    shortTemp.writeBytes(shortBytes);
                    res = ByteUtil.toBinStr(shortTemp);
                } finally {
                    if (shortTemp != null) {
                        ReferenceCountUtil.release(shortTemp);
                    }
                }
                break;
            case INT_BIN:
                byte[] intBytes = new byte[4];
                byteBuf.readBytes(intBytes);
                ByteBuf intTemp = Unpooled.buffer(4); // 4字节
                try {
                    intTemp.writeBytes(intBytes);
                    res = ByteUtil.toBinStr(intTemp);
                } finally {
                    if (intTemp != null) {
                        ReferenceCountUtil.release(intTemp);
                    }
                }
                break;
            case BOOL:
                // Takes one byte; any nonzero value reads as true.
                res = byteBuf.readBoolean();
                break;
            case BYTE:
                // The byte is signed: 0xF6 reads as -10 before scaling.
                res = byteBuf.readByte() * requestNode.getCoefficient();
                break;
            case BYTES:
                // Reads dataLen * 2 bytes into a new buffer, so dataLen 3 takes 6 bytes; no
                // coefficient is applied.
                res = byteBuf.readBytes(requestNode.getDataLen().intValue() * 2);
                break;
            case LONG:
                res = byteBuf.readLong() * requestNode.getCoefficient();
                break;
            case FLOAT:
                res = byteBuf.readFloat() * requestNode.getCoefficient();
                break;
            case EXCH_FLOAT:
                byte[] bytes = new byte[4];
                byteBuf.readBytes(bytes);
                // Swaps the two 16-bit words and then reads big-endian: wire bytes 00 00 41 20
                // become 41 20 00 00, which is 10.0f before the coefficient.
                bytes = new byte[]{bytes[2], bytes[3], bytes[0], bytes[1]};
                ByteBuf temp = Unpooled.buffer(4); // 4字节
                try {
                    temp.writeBytes(bytes);
                    res = temp.readFloat() * requestNode.getCoefficient();
                } finally {
                    if (temp != null) {
                        ReferenceCountUtil.release(temp);
                    }
                }
                break;
            case EXCH_INT:
                byte[] bytesInt = new byte[4];
                byteBuf.readBytes(bytesInt);
                // Applies the same word swap to an int: wire bytes 00 01 00 00 become 00 00 00 01,
                // giving 1.
                bytesInt = new byte[]{bytesInt[2], bytesInt[3], bytesInt[0], bytesInt[1]};
                ByteBuf tempInt = Unpooled.buffer(4); // 4字节
                try {
                    tempInt.writeBytes(bytesInt);
                    res = tempInt.readInt() * requestNode.getCoefficient();
                } finally {
                    if (tempInt != null) {
                        ReferenceCountUtil.release(tempInt);
                    }
                }
                break;
            // SHORT and U_SHORT read the same two bytes differently: 0xFF38 is -200 as SHORT and
            // 65336 as U_SHORT.
            case SHORT:
                res = byteBuf.readShort() * requestNode.getCoefficient();
                break;
            case U_INT:
                // readUnsignedInt returns a long, so 0xFFFFFFFF reads as 4294967295 rather than
                // -1.
                res = byteBuf.readUnsignedInt() * requestNode.getCoefficient();
                break;
            case DOUBLE:
                res = byteBuf.readDouble() * requestNode.getCoefficient();
                break;
            case U_SHORT:
                res = byteBuf.readUnsignedShort() * requestNode.getCoefficient();
                break;
            default:
                // Any type without its own case here is read as a 4-byte signed int.
                res = byteBuf.readInt() * requestNode.getCoefficient();
                break;
        }

        String scriptFunc = requestNode.getScriptFunc();
        // A null or empty script name leaves the decoded value as it is. Otherwise the script's
        // return value replaces it, and that value may be a ScriptObjectMirror, which the caller
        // spreads into the result map.
        if (scriptFunc != null && !"".equals(scriptFunc)) {
            res = jsEngineProcess.process(scriptFunc, res);
        }
        return res;
    }
}
