/*
 * Handles a charging-pile TCP protocol on a Netty channel. Each inbound frame is a byte array with
 * fixed header offsets, a payload, a 2-byte CRC and an end byte. It is dispatched on its function
 * code: the handler answers with a rebuilt reply frame and publishes parsed payload values to
 * three publishers. A login frame registers the connection in two concurrent maps, which an
 * unregistered channel removes again. A scheduled task polls every logged-in pile every 20
 * seconds, and write and chargingControl send to one pile by serial, so a pile must log in before
 * it is polled or controlled. In every frame built here the length field counts the whole frame,
 * start and end bytes included.
 */
package com.lordara.eboxjava.charging.nettyTcpServer.netty;

import com.lordara.eboxjava.charging.nettyTcpServer.modbusUtil.ByteUtil;
import com.lordara.eboxjava.charging.nettyTcpServer.modbusUtil.CRCUtil;
import com.lordara.eboxjava.charging.nettyTcpServer.pojo.ChargingPileDeviceInformation;
import com.lordara.eboxjava.entity.RequestNode;
import com.lordara.eboxjava.influx.MessageSaveProcess;
import com.lordara.eboxjava.modbus.MqPublisher;
import com.lordara.eboxjava.mqtt.PublisherProcess;
import com.lordara.eboxjava.service.ModbusNodeService;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

/**
 * One instance serves every channel, because it is Sharable, and it exists only when
 * config.netty.enable is "true". Per-connection state therefore lives in the concurrent maps
 * below, keyed by context or by serial, and not in fields tied to one connection.
 */
@Component
@ChannelHandler.Sharable
@ConditionalOnProperty(name = "config.netty.enable", havingValue = "true")
public class TcpServerHandler extends ChannelInboundHandlerAdapter {
    private static final Logger log = LoggerFactory.getLogger(TcpServerHandler.class);
    /**
     * Only a login frame (function code 0x01) adds entries here, and channelUnregistered removes
     * them. The scheduled poll iterates this map, so a connected pile that never sends a login
     * frame is never polled.
     */
    private Map<ChannelHandlerContext, ChargingPileDeviceInformation> clientDeviceInformation = new ConcurrentHashMap<>();
    /**
     * The key is the 20 serial bytes decoded as a String with any padding kept. Callers of write
     * and chargingControl must pass exactly that string. A second login with the same serial
     * replaces the earlier context.
     */
    private Map<String, ChannelHandlerContext> deviceCtxMap = new ConcurrentHashMap<>();
    /**
     * A single thread runs the polling task, so two polling passes never overlap.
     */
    private ScheduledExecutorService scheduledExecutorService = new ScheduledThreadPoolExecutor(1, (r) -> new Thread(r, "充电桩客户端采集指令下发"));
    /**
     * The scheduled poll and chargingControl share this counter. getAndIncrement gives each
     * outgoing frame its own serial number even when both run at the same time.
     */
    private AtomicInteger msgSerialNumber = new AtomicInteger(0);
    /**
     * This list holds the field layout for function code 0x0E and is loaded once in
     * issueAcquisitionCommand. Its order and each node's data length decide how that payload is
     * cut into values.
     */
    private List<RequestNode> historyChargingRequestNodes;
    /**
     * Frames built from scratch use these start, version and end bytes. Replies instead copy start
     * and version from the request they answer.
     */
    public static final byte[] startStr = new byte[]{0x4B, 0x48};
    public static final byte[] versionNum = new byte[]{0x01, (byte) 0x97};
    public static final byte[] endStr = new byte[]{0x68};
    /**
     * send hands each parsed value to this publisher and to the next two, in that order.
     */
    @Autowired
    private MqPublisher mqPublisher;
    @Autowired
    private PublisherProcess publisherProcess;
    @Autowired
    private MessageSaveProcess messageSaveProcess;
    @Autowired
    private ModbusNodeService modbusNodeService;

    /**
     * The method expects msg to be one whole frame as a byte[], so an earlier pipeline stage must
     * produce exactly that; anything else fails the cast. The offsets used are: 2-3 length, 4-5
     * version, 6-7 serial number, 8 terminal number, 9-28 serial, 29 encryption, 30 function code,
     * 31-32 device number, 33 time sign. The last three bytes are the CRC and the end byte.
     * Replies copy the request header, rewrite byte 3 and byte 30, and recompute the CRC.
     */
    @Override
    public void channelRead(final ChannelHandlerContext ctx, final Object msg) throws Exception {
        // The formatter is a local because SimpleDateFormat is not thread-safe and this handler
        // serves many channels at once; only the login reply uses it.
        final SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        byte[] data = (byte[]) msg;
        ByteUtil.bytes2HexShow(data);
        //帧长度
        byte[] frameLen = ByteUtil.subBytes(data, 2, 4);
        ByteUtil.bytes2HexShow(frameLen);
        //协议版本号
        byte[] protocolVersionNum = ByteUtil.subBytes(data, 4, 6);
        ByteUtil.bytes2HexShow(protocolVersionNum);
        //报文流水号
        byte[] packFlowNum = ByteUtil.subBytes(data, 6, 8);
        ByteUtil.bytes2HexShow(packFlowNum);
        //终端编号
        byte[] terminalNumberReceiver = ByteUtil.subBytes(data, 8, 9);
        String deviceType = ByteUtil.bytes2HexShow(terminalNumberReceiver);
        //终端序列号
        byte[] terminalSerialNumReceiver = ByteUtil.subBytes(data, 9, 29);
        // All 20 bytes are decoded with the platform default charset and any padding is kept.
        // deviceCtxMap uses this exact string as its key, while publishing strips spaces from it.
        String deviceSerialNum = new String(terminalSerialNumReceiver);
        //加密方式
        byte[] encryptionSign = ByteUtil.subBytes(data, 29, 30);
        ByteUtil.bytes2HexShow(encryptionSign);
        //功能码
        byte[] functionCode = ByteUtil.subBytes(data, 30, 31);
        ByteUtil.bytes2HexShow(functionCode);
        //设备编号
        byte[] deviceNumber = ByteUtil.subBytes(data, 31, 33);
        String deviceId = ByteUtil.bytes2HexShow(deviceNumber);
        //时间标记
        byte[] timeSign = ByteUtil.subBytes(data, 33, 34);
        ByteUtil.bytes2HexShow(timeSign);
        //动态数据包
        byte[] information = ByteUtil.subBytes(data, 34, data.length - 3);
        ByteUtil.bytes2HexShow(information);
        // A function code with no case falls to the empty default, so nothing is replied or
        // published for it.
        int funcCode = ByteUtil.bytes2Hex2Integer(new byte[]{data[30]});
        switch (funcCode) {
            //登录帧
            case 0x01:
                // The login reply keeps the request's first length-23 bytes, then appends a 7-byte
                // BCD timestamp of now, the CRC and 0x68. For a 58-byte login frame that is 35 + 7
                // + 2 + 1 = 45 bytes, which is the 0x2D written into the length field.
                System.out.println("登录帧");
                ChargingPileDeviceInformation cpdi = new ChargingPileDeviceInformation();
                //设备信息
                byte[] deviceInformation = ByteUtil.subBytes(data, 8, 8 + 1 + 20 + 1 + 1 + 2 + 1);
                cpdi.setDeviceInformation(deviceInformation);
                //设备序列号
                cpdi.setDeviceSerialNum(deviceSerialNum);
                //设备编号
                cpdi.setDeviceId(deviceId);
                //设备类型
                cpdi.setDeviceType(deviceType);
                // Putting the context in both maps is what makes the pile visible to the poll loop
                // and to write and chargingControl.
                clientDeviceInformation.put(ctx, cpdi);
                deviceCtxMap.put(deviceSerialNum, ctx);
                //构造响应,并把帧写入报文
                byte[] loginData = ByteUtil.subBytes(data, 0, data.length - 23);
                // Byte 3 is the low byte of the length field. The high byte keeps the value the
                // request had.
                loginData[3] = (byte) 0x2D;
                // 0x81 is the request code 0x01 with its top bit set, and every reply built in
                // this method follows that pattern (0x82, 0x8B, 0x8E, 0x93).
                loginData[30] = (byte) 0x81;
                // yyyyMMddHHmmss yields 14 digits, which BCD packs two per byte into the 7 bytes
                // reserved in timeResultTemp.
                byte[] timeBCD = ByteUtil.str2BcdBytes(sdf.format(new Date()));
                byte[] timeResultTemp = new byte[loginData.length + 7];
                System.arraycopy(loginData, 0, timeResultTemp, 0, loginData.length);
                System.arraycopy(timeBCD, 0, timeResultTemp, loginData.length, timeBCD.length);
                loginData = timeResultTemp;
                // The CRC covers everything before it, start bytes included. It is placed ahead of
                // the single end byte.
                byte[] crc = CRCUtil.getCRCBytes(loginData);
                byte[] loginResult = new byte[loginData.length + crc.length + 1];
                //报文、校验码、结束符连接
                System.arraycopy(loginData, 0, loginResult, 0, loginData.length);
                System.arraycopy(crc, 0, loginResult, loginData.length, crc.length);
                loginResult[loginResult.length - 1] = endStr[0];
                //下发登录帧
                ctx.writeAndFlush(loginResult);
                break;
            //心跳帧
            case 0x02:
                System.out.println("心跳帧");
                // The heartbeat reply drops the last five bytes and then adds the CRC and the end
                // byte back, so it is two bytes shorter than the request. A 40-byte heartbeat
                // gives 35 + 2 + 1 = 38 bytes, matching 0x26. Byte 34 is the first payload byte
                // and is set to 1.
                byte[] heartbeatData = ByteUtil.subBytes(data, 0, data.length - 5);
                heartbeatData[3] = (byte) 0x26;
                heartbeatData[30] = (byte) 0x82;
                heartbeatData[34] = (byte) 0x01;
                byte[] crcHeartbeat = CRCUtil.getCRCBytes(heartbeatData);
                byte[] heartbeatResult = new byte[heartbeatData.length + crcHeartbeat.length + 1];
                System.arraycopy(heartbeatData, 0, heartbeatResult, 0, heartbeatData.length);
                System.arraycopy(crcHeartbeat, 0, heartbeatResult, heartbeatData.length, crcHeartbeat.length);
                heartbeatResult[heartbeatResult.length - 1] = endStr[0];
                //下发心跳帧
                ctx.writeAndFlush(heartbeatResult);
                break;
            //启停命令执行结果
            case 0x0B:
                // The payload is read as follows: byte 0 is the control type, read as text; bytes
                // 1-20 the account; 21-24 the charging serial; 25 the confirm flag; 26 the failure
                // reason. The frame is then acknowledged with 0x8B.
                String startAndStopNoticeOperationType = new String(ByteUtil.subBytes(information, 0, 1));
                Integer startAndStopNoticeAccount = ByteUtil.bytes2Hex2Integer(ByteUtil.subBytes(information, 1, 21));
                Integer startAndStopNoticeChargingSeriesNum = ByteUtil.bytes2Hex2Integer(ByteUtil.subBytes(information, 21, 25));
                Integer startAndStopNoticeConfirm = ByteUtil.bytes2Hex2Integer(ByteUtil.subBytes(information, 25, 26));
                Integer startAndStopNoticeFailConfirm = ByteUtil.bytes2Hex2Integer(ByteUtil.subBytes(information, 26, 27));
                log.info("[充电启停命令确认]-用户账号：{}", startAndStopNoticeAccount);
                log.info("[充电启停命令确认]-控制类型：{}", startAndStopNoticeOperationType);
                log.info("[充电启停命令确认]-充电流水号：{}", startAndStopNoticeChargingSeriesNum);
                log.info("[充电启停命令确认]-确认标识：{}", startAndStopNoticeConfirm);
                log.info("[充电启停命令确认]-失败原因：{}", startAndStopNoticeFailConfirm);
                // This keeps all but the last four bytes, and the merge below then drops the
                // time-sign byte at offset 33. A request of L bytes therefore becomes L - 5 bytes
                // before the CRC and end byte, so the reply totals L - 2.
                byte[] startAndStopNoticeDataTemp = ByteUtil.subBytes(data, 0, data.length - 4);
                startAndStopNoticeDataTemp[3] = (byte) 0x3D;
                startAndStopNoticeDataTemp[30] = (byte) 0x8B;
                //去掉时间标记后重新计算校验码
                byte[] startAndStopNoticeData = ByteUtil.mergeArrayBytes(ByteUtil.subBytes(startAndStopNoticeDataTemp, 0, 33), ByteUtil.subBytes(startAndStopNoticeDataTemp, 34, startAndStopNoticeDataTemp.length));
                byte[] startAndStopNoticeCrcData = CRCUtil.getCRCBytes(startAndStopNoticeData);
                byte[] startAndStopNoticeDataResult = new byte[startAndStopNoticeData.length + startAndStopNoticeCrcData.length + 1];
                System.arraycopy(startAndStopNoticeData, 0, startAndStopNoticeDataResult, 0, startAndStopNoticeData.length);
                System.arraycopy(startAndStopNoticeCrcData, 0, startAndStopNoticeDataResult, startAndStopNoticeData.length, startAndStopNoticeCrcData.length);
                startAndStopNoticeDataResult[startAndStopNoticeDataResult.length - 1] = endStr[0];
                //下发确认命令
                ctx.writeAndFlush(startAndStopNoticeDataResult);
                break;
            //启停命令确认
            case 0x8A:
                String account = new String(ByteUtil.subBytes(information, 0, 20));
                Integer operationType = ByteUtil.bytes2Hex2Integer(ByteUtil.subBytes(information, 20, 21));
                Integer chargingSeriesNum = ByteUtil.bytes2Hex2Integer(ByteUtil.subBytes(information, 21, 25));
                Integer confirm = ByteUtil.bytes2Hex2Integer(ByteUtil.subBytes(information, 25, 26));
                log.info("[充电启停命令确认]-用户账号：{}", account);
                log.info("[充电启停命令确认]-控制类型：{}", operationType);
                log.info("[充电启停命令确认]-充电流水号：{}", chargingSeriesNum);
                log.info("[充电启停命令确认]-确认标识：{}", confirm);
                break;
            //历史充电订单
            case 0x0E:
                // Each configured node takes its dataLen bytes from the payload, in list order.
                // The converted value is published under the node name and kept in resultMap for
                // the reply. If no node is named chargingNumber, requireNonNull throws, the catch
                // logs it, and no reply goes out.
                System.out.println("历史充电数据主动上传");
                InputStream historyChargingStream = new ByteArrayInputStream(information);
                Map<RequestNode, Object> resultMap = new HashMap<>();
                try {
                    for (RequestNode requestNode : historyChargingRequestNodes) {
                        byte[] tempByte = new byte[requestNode.getDataLen().intValue()];
                        // When the payload runs out, read returns fewer bytes than requested, or
                        // -1. The unread part of tempByte then stays zero, so later nodes decode
                        // zeros.
                        historyChargingStream.read(tempByte, 0, requestNode.getDataLen().intValue());
                        Object result = null;
                        switch (requestNode.getType()) {
                            case INT:
                                result = ByteUtil.bytes2Hex2Integer(tempByte);
                                break;
                            case BCD:
                                result = ByteUtil.bytes2Hex(tempByte);
                                break;
                            case ASCII:
                                result = ByteUtil.bytes2Hex2ASC(tempByte);
                                break;
                            // Node types other than INT, BCD and ASCII are still published, with a
                            // null value.
                            default:
                        }
                        send("charging", deviceSerialNum.replace(" ", ""), requestNode.getNode(), result);
                        resultMap.put(requestNode, result);
                    }
                    //构造响应帧
                    byte[] historyStateData = ByteUtil.subBytes(data, 0, 35);
                    historyStateData[3] = (byte) 0x3F;
                    historyStateData[30] = (byte) 0x8E;
                    historyStateData[34] = (byte) 0x01;
                    byte[] chargingCardNumber = ByteUtil.subBytes(data, 37, 57);
                    byte[] chargingType = ByteUtil.subBytes(data, 34, 35);
                    RequestNode requestNode = historyChargingRequestNodes.stream().filter(node -> "chargingNumber".equals(node.getNode())).findFirst().orElse(null);
                    byte[] chargingNumber = null;
                    switch (Objects.requireNonNull(requestNode).getType()) {
                        case INT:
                            // The charging number is taken from the value parsed above, not from
                            // the raw frame. The cast works because INT nodes store the Integer
                            // that bytes2Hex2Integer returns.
                            chargingNumber = ByteUtil.intTo4byte((int) resultMap.get(requestNode));
                            break;
                        default:
                            break;
                    }
                    assert chargingNumber != null;
                    byte[] historyTempData = new byte[historyStateData.length + chargingCardNumber.length + chargingType.length + chargingNumber.length];
                    System.arraycopy(historyStateData, 0, historyTempData, 0, historyStateData.length);
                    System.arraycopy(chargingCardNumber, 0, historyTempData, historyStateData.length, chargingCardNumber.length);
                    System.arraycopy(chargingNumber, 0, historyTempData, historyStateData.length + chargingCardNumber.length, chargingNumber.length);
                    System.arraycopy(chargingType, 0, historyTempData, historyStateData.length + chargingCardNumber.length + chargingNumber.length, chargingType.length);
                    byte[] historyCrcData = CRCUtil.getCRCBytes(historyTempData);
                    byte[] historyDataResult = new byte[historyTempData.length + historyCrcData.length + 1];
                    System.arraycopy(historyTempData, 0, historyDataResult, 0, historyTempData.length);
                    System.arraycopy(historyCrcData, 0, historyDataResult, historyTempData.length, historyCrcData.length);
                    historyDataResult[historyDataResult.length - 1] = endStr[0];
                    //下发
                    ctx.writeAndFlush(historyDataResult);
                } catch (Exception e) {
                    log.error(e.toString());
                }
                break;
            //自动上传数据帧
            case 0x13: {
                // The payload holds one skipped byte, a unit count, then units, each made of a
                // 2-byte sign, a 1-byte length and that many data bytes. The loop runs until index
                // reaches the payload length, so the unit count only decides whether to loop at
                // all. Every unit is published with its sign as the node name.
                System.out.println("自动上传数据帧");
                InputStream informationStream = new ByteArrayInputStream(information);
                //跳过0x01
                byte[] temp = new byte[1];
                int index = 0;
                int read = informationStream.read(temp, 0, 1);
                index += read;
                temp = ByteUtil.byteArrayReset(temp);
                //获取数据信息单元个数
                read = informationStream.read(temp, 0, 1);
                index += read;
                // Masking with 0xFF reads the count as 0 to 255 instead of a negative byte.
                int unitNum = temp[0] & 0xFF;
                byte[] signBytes = new byte[2];
                byte[] unitLenBytes = new byte[1];
                int unitLen = 0;
                if (unitNum > 0) {
                    // Example: for the payload 01 01 10 00 02 00 05, the header leaves index at 2.
                    // One unit then adds 2 + 1 + 2, so index reaches 7, which equals the length,
                    // and the loop ends.
                    while (index < information.length) {
                        read = 0;
                        signBytes = ByteUtil.byteArrayReset(signBytes);
                        unitLenBytes = ByteUtil.byteArrayReset(unitLenBytes);
                        //流已读完时 read 返回 -1, 不计入下标, 否则下标倒退, 循环不会结束
                        //帧单元标识码
                        read = informationStream.read(signBytes, 0, 2);
                        index += Math.max(read, 0);
                        String sign = ByteUtil.bytes2Hex(signBytes);
                        //帧单元长度与数据
                        read = informationStream.read(unitLenBytes, 0, 1);
                        index += Math.max(read, 0);
                        // The same masking applies here: a length byte of 0x80 gives 128, not
                        // -128, so unitData is never given a negative size.
                        unitLen = unitLenBytes[0] & 0xFF;
                        byte[] unitData = new byte[unitLen];
                        read = informationStream.read(unitData, 0, unitLen);
                        index += Math.max(read, 0);
                        Object result = null;
                        switch (sign) {
                            case "1000":
                            case "1001":
                            case "1003":
                            case "1031":
                            case "1032":
                            case "1036":
                            case "1037":
                            case "1038":
                            case "103A":
                            case "103B":
                                result = ByteUtil.bytes2Hex2Integer(unitData);
                                break;
                            case "1002":
                            case "1004":
                            case "1005":
                            case "1039":
                                result = ByteUtil.bytes2Hex(unitData);
                                break;
                            case "1030":
                            case "1033":
                            case "1034":
                                result = ByteUtil.bytes2Hex2ASC(unitData);
                                break;
                            case "1035":
                                result = ByteUtil.bytes2Hex(unitData);
                                break;
                            // An unknown sign is only logged here; the line after the switch still
                            // publishes it, with a null value.
                            default:
                                log.error("[自动上传数据帧]为解析到帧单元对应数据,帧单元信息为 {}", "[帧单元]: 标识码:" + ByteUtil.bytes2Hex(signBytes) + " 帧长度:" + unitLen + " 帧数据:" + ByteUtil.bytes2Hex(unitData));
                        }
                        send("charging", deviceSerialNum.replace(" ", ""), sign, result);
                    }
                }
                //构造响应帧
                byte[] stateData = ByteUtil.subBytes(data, 0, 36);
                stateData[3] = (byte) 0x27;
                stateData[30] = (byte) 0x93;
                stateData[34] = (byte) 0x01;
                byte[] crcData = CRCUtil.getCRCBytes(stateData);
                byte[] dataResult = new byte[stateData.length + crcData.length + 1];
                System.arraycopy(stateData, 0, dataResult, 0, stateData.length);
                System.arraycopy(crcData, 0, dataResult, stateData.length, crcData.length);
                dataResult[dataResult.length - 1] = endStr[0];
                //下发
                ctx.writeAndFlush(dataResult);
                break;
            }
            //终端数据读取帧
            case 0x83:
                // The payload has the same unit layout as function code 0x13. This case sends no
                // reply frame, any exception is logged, and the finally block closes the stream in
                // every case.
                System.out.println("终端数据读取帧");
                InputStream clientInformationStream = new ByteArrayInputStream(information);
                try {
                    //跳过0x01
                    byte[] clientTemp = new byte[1];
                    int clientIndex = 0;
                    int clientRead = clientInformationStream.read(clientTemp, 0, 1);
                    clientIndex += clientRead;
                    log.info("[终端数据读取帧]帧ID:" + Arrays.toString(clientTemp));
                    clientTemp = ByteUtil.byteArrayReset(clientTemp);
                    //获取数据信息单元个数
                    clientRead = clientInformationStream.read(clientTemp, 0, 1);
                    clientIndex += clientRead;
                    int clientUnitNum = clientTemp[0] & 0xFF;
                    log.info("[终端数据读取帧]数据单元个数:" + clientUnitNum);
                    byte[] clientSignBytes = new byte[2];
                    byte[] clientUnitLenBytes = new byte[1];
                    int clientUnitLen = 0;
                    if (clientUnitNum > 0) {
                        while (clientIndex < information.length) {
                            log.error("[index and length]" + clientIndex + "------" + information.length);
                            int read = 0;
                            clientSignBytes = ByteUtil.byteArrayReset(clientSignBytes);
                            clientUnitLenBytes = ByteUtil.byteArrayReset(clientUnitLenBytes);
                            //流已读完时 read 返回 -1, 不计入下标, 否则下标倒退, 循环不会结束
                            //帧单元标识码
                            read = clientInformationStream.read(clientSignBytes, 0, 2);
                            clientIndex += Math.max(read, 0);
                            String clientSign = ByteUtil.bytes2Hex(clientSignBytes);
                            // Upper-casing with Locale.ROOT lets labels such as "001D" match
                            // whatever letter case bytes2Hex returns, regardless of the default
                            // locale.
                            clientSign = clientSign.toUpperCase(Locale.ROOT);
                            //帧单元长度与数据
                            read = clientInformationStream.read(clientUnitLenBytes, 0, 1);
                            clientIndex += Math.max(read, 0);
                            clientUnitLen = clientUnitLenBytes[0] & 0xFF;
                            byte[] unitData = new byte[clientUnitLen];
                            read = clientInformationStream.read(unitData, 0, clientUnitLen);
                            clientIndex += Math.max(read, 0);
                            Object result = null;
                            switch (clientSign) {
                                case "0012":
                                case "0013":
                                case "0014":
                                case "0015":
                                case "0016":
                                case "0017":
                                case "001D":
                                case "001E":
                                case "001F":
                                case "0020":
                                case "0021":
                                case "0022":
                                case "0023":
                                case "0024":
                                case "0025":
                                case "0028":
                                case "002A":
                                case "002B":
                                case "002C":
                                case "002D":
                                    result = ByteUtil.bytes2Hex2Integer(unitData);
                                    log.error("[[终端数据读取帧]帧单元]: 标识码:" + ByteUtil.bytes2Hex(clientSignBytes) + " 帧长度:" + clientUnitLen + " 帧数据:" + ByteUtil.bytes2Hex2Integer(unitData));
                                    break;
                                case "1002":
                                case "1004":
                                case "1005":
                                case "1039":
                                    result = ByteUtil.bytes2Hex(unitData);
                                    log.info("[[终端数据读取帧]帧单元]: 标识码:" + ByteUtil.bytes2Hex(clientSignBytes) + " 帧长度:" + clientUnitLen + " 帧数据:" + ByteUtil.bytes2Hex2Integer(unitData));
                                    break;
                                case "1030":
                                case "1033":
                                case "1034":
                                    result = ByteUtil.bytes2Hex2ASC(unitData);
                                    log.info("[[终端数据读取帧]帧单元]: 标识码:" + ByteUtil.bytes2Hex(clientSignBytes) + " 帧长度:" + clientUnitLen + " 帧数据:" + ByteUtil.bytes2Hex2ASC(unitData));
                                    break;
                                case "1035":
                                    result = ByteUtil.bytes2Hex(unitData);
                                    log.info("[[终端数据读取帧]帧单元]: 标识码:" + ByteUtil.bytes2Hex(clientSignBytes) + " 帧长度:" + clientUnitLen + " 帧数据:" + result);
                                    break;
                                default:
                                    log.error("[终端数据读取帧]解析到帧单元对应数据,帧单元信息为 {}", "[帧单元]: 标识码:" + ByteUtil.bytes2Hex(clientSignBytes) + " 帧长度:" + clientUnitLen + " 帧数据:" + ByteUtil.bytes2Hex(unitData));
                            }
                            // Every unit is published, including those whose sign matched no case;
                            // their value is null.
                            send("charging", deviceSerialNum.replace(" ", ""), clientSign, result);
                        }
                    }
                } catch (Exception e) {
                    log.error(e.toString());
                } finally {
                    clientInformationStream.close();
                }

                break;
            default:

        }
    }

    @Override
    public void channelReadComplete(final ChannelHandlerContext ctx) throws Exception {
        System.out.println("服务端接收数据完毕..");
        System.out.println("--------------------------------------------");
        // This flushes writes that are still buffered. The replies above already use
        // writeAndFlush.
        ctx.flush();
    }

    /**
     * Nothing is done on connect. A pile is tracked only once its login frame arrives.
     */
    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {

    }

    /**
     * 注销事件处理
     *
     * @param ctx 上下文
     */
    @Override
    public void channelUnregistered(ChannelHandlerContext ctx) {
        // Both maps are cleared for this context, so the poll and the write methods stop targeting
        // a channel that is gone.
        clientDeviceInformation.remove(ctx);
        // removeIf over the values drops every serial that points to this context, not just the
        // first one.
        deviceCtxMap.values().removeIf(ctx::equals);
    }

    /**
     * 异常处理
     *
     * @param ctx   上下文
     * @param cause cause
     */
    @Override
    public void exceptionCaught(final ChannelHandlerContext ctx, final Throwable cause) {
        //关闭Socket
        ctx.close();
    }

    /**
     * 下发终端数据读取帧 20s 一次
     */
    @PostConstruct
    public void issueAcquisitionCommand() {
        // Runs once after injection. It loads the 0x0E layout, then schedules the poll to run
        // first after 20 seconds and then 20 seconds after each run finishes.
        log.info("[充电历史订单协议查询] postConstruct start.....");
        historyChargingRequestNodes = modbusNodeService.listR("charging_history_charging");
        log.info("[终端数据帧下发] postConstruct start.....");
        scheduledExecutorService.scheduleWithFixedDelay(() -> {
            try {
                // Iteration over a ConcurrentHashMap does not throw when logins or unregisters
                // happen during a pass; such changes may or may not be seen in that pass.
                Iterator<Map.Entry<ChannelHandlerContext, ChargingPileDeviceInformation>> iterator = clientDeviceInformation.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<ChannelHandlerContext, ChargingPileDeviceInformation> next = iterator.next();
                    ChargingPileDeviceInformation value = next.getValue();
                    value.getDeviceSerialNum();
                    //构造数据帧
                    /*
                        1,2：          起始符
                        3,4：           帧长度
                        5,6：           协议版本号
                        7,8：           报文流水号
                        9：             终端编号
                        10-29：         终端序列号
                        30：            加密方式
                        31：            功能码
                        32-33：         服务器约定分配的设备编号， 取值范围0-65535
                        34：            时间标记
                        35-:            数据包帧体，定义参考各类功能码
                    */
                    byte[] frameLen = new byte[2];
                    byte[] msgSerialNumberBytes = ByteUtil.intTo2Byte(msgSerialNumber.getAndIncrement());
                    byte[] deviceInformation = value.getDeviceInformation();
                    // Index length-4 of the 26-byte header block is frame offset 30, the function
                    // code, so the poll goes out with function code 0x03.
                    deviceInformation[deviceInformation.length - 4] = 0x03;
                    byte[] information = new byte[]{0x14, 0x00, 0x12, 0x00, 0x13, 0x00, 0x14, 0x00, 0x15, 0x00, 0x16, 0x00, 0x17, 0x00, 0x1D, 0x00, 0x1E, 0x00, 0x1F, 0x00, 0x20, 0x00, 0x21, 0x00, 0x22, 0x00, 0x23, 0x00, 0x24, 0x00, 0x25, 0x00, 0x28, 0x00, 0x2A, 0x00, 0x2B, 0x00, 0x2C, 0x00, 0x2D};
                    byte[] crc = new byte[2];
                    // The sum is 2 + 2 + 2 + 2 + 26 + 1 + 41 + 2 = 78. This is the length of the
                    // frame assembled below: 75 bytes of CRC input, plus 2 CRC bytes, plus 1 end
                    // byte.
                    int frameLength = startStr.length + frameLen.length + versionNum.length + msgSerialNumberBytes.length + deviceInformation.length + endStr.length + information.length + crc.length;
                    frameLen = ByteUtil.intTo2Byte(frameLength);
                    //crc字段
                    byte[] crcCode = ByteUtil.mergeArrayBytes(startStr, frameLen, versionNum, msgSerialNumberBytes, deviceInformation, information);
                    crc = CRCUtil.getCRCBytes(crcCode);
                    byte[] code = ByteUtil.mergeArrayBytes(crcCode, crc, endStr);
                    //下发至指定客户端
                    next.getKey().writeAndFlush(code);
                }
            } catch (Exception e) {
                // The catch is inside the task because an exception escaping a fixed-delay task
                // stops all of its later runs. Here a failure only ends the current pass, and
                // piles not yet reached wait for the next run.
                log.info(e.toString());
            }
        }, 20, 20, TimeUnit.SECONDS);
        log.info("[终端数据帧下发] postConstruct end.....");
    }

    /**
     * Fans a value out to three publishers in turn. Each call has its own try, so one failing
     * publisher does not keep the value from the other two.
     */
    private void send(String serverName, String loopUrl, String node, Object val) {
        try {
            mqPublisher.send(serverName, loopUrl, node, val);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            publisherProcess.send(serverName, loopUrl, node, val);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            messageSaveProcess.send(serverName, loopUrl, node, val);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 指定客户端下发
     *
     * @param deviceSeriesNum 序列号
     * @param msg             报文
     */
    public void write(String deviceSeriesNum, byte[] msg) {
        // When the serial is not registered, the call does nothing: no error is raised and nothing
        // is sent.
        ChannelHandlerContext ctx = deviceCtxMap.get(deviceSeriesNum);
        if (null != ctx) {
            ctx.writeAndFlush(msg);
        }

    }

    /**
     * description 交流桩充电控制
     * <p>
     * 输入参数：
     * 控制类型
     * 辅助电源
     * 充电策略
     * 充电策略参数
     * 充电用户账号
     * 充电余额
     * 设备序列号
     * 充电枪号
     * 充电控制帧（功能码 0x0A) 按以下顺序拼接：
     * 起始符(2) 帧长(2) 版本号(2) 流水号(2) 类型(1) 设备序列号(20) 加密(1) 功能码(1) 设备编号(2)
     * 枪号(1) 控制类型(1) 辅助电源(1) 充电策略(1) 充电策略参数(4) 充电用户账号(20) 充电流水号(4)
     * 余额(4，单位为分) 结束标记(2) CRC校验(2) 结束符 0x68(1)
     * <p>
     * 充电策略参数与充电流水号为固定值。
     * 返回 false 表示该序列号的桩未登录(或已断开), 未下发。
     **/
    public boolean chargingControl(Integer control, Integer auxiliarySourceVoltage, Integer chargingStrategy, Integer chargingStrategyParams, String chargingAccount, BigDecimal balance, String deviceSeriesNum, Integer gunNum) {
        // The fixed length is 0x004A, which is 74: the 71 bytes merged into temp, plus 2 CRC bytes
        // and 1 end byte.
        byte[] frameLen = new byte[]{0x00, 0x4a};
        // The serial number is consumed even when the pile turns out not to be connected, because
        // the frame is built before the lookup.
        byte[] msgSerialNumberBytes = ByteUtil.intTo2Byte(msgSerialNumber.getAndIncrement());
        byte[] deviceSeriesNumBytes = new byte[20];
        // This copies deviceSeriesNum.length() bytes into the 20-byte field and leaves the rest as
        // zeros. The string must be at most 20 characters, or arraycopy throws.
        System.arraycopy(deviceSeriesNum.getBytes(), 0, deviceSeriesNumBytes, 0, deviceSeriesNum.length());
        byte[] deviceType = new byte[]{0x05};
        byte[] encryption = new byte[]{0x00};
        byte[] funcCode = new byte[]{0x0A};
        byte[] deviceId = new byte[]{0x00, 0x00};
        // byteValue keeps only the low 8 bits; for example, 257 becomes 1. The same applies to the
        // next three single-byte fields.
        byte[] gunNumBytes = new byte[]{gunNum.byteValue()};
        byte[] controlBytes = new byte[]{control.byteValue()};
        byte[] auxiliarySourceVoltageBytes = new byte[]{auxiliarySourceVoltage.byteValue()};
        byte[] chargingStrategyBytes = new byte[]{chargingStrategy.byteValue()};
        byte[] chargingStrategyParamsBytes = new byte[]{0x00, 0x00, 0x04, 0x0E};
        byte[] chargingAccountBytes = new byte[20];
        // The account follows the same rule as the serial: its character count is the copy length,
        // it must be at most 20, and the field is zero-padded.
        System.arraycopy(chargingAccount.getBytes(), 0, chargingAccountBytes, 0, chargingAccount.length());
        byte[] chargingSeriesNum = new byte[]{0x00, 0x00, 0x00, 0x0A};
        // The balance is converted to cents. For example, 12.34 becomes 1234, and intValue drops
        // anything finer, so 12.345 also gives 1234.
        byte[] balanceBytes = ByteUtil.intTo4byte(balance.multiply(BigDecimal.valueOf(100)).intValue());
        byte[] stopEnd = new byte[]{0x1A, 0x1A};
        byte[] temp = ByteUtil.mergeArrayBytes(startStr, frameLen, versionNum, msgSerialNumberBytes, deviceType, deviceSeriesNumBytes, encryption, funcCode, deviceId, gunNumBytes, controlBytes, auxiliarySourceVoltageBytes, chargingStrategyBytes, chargingStrategyParamsBytes, chargingAccountBytes, chargingSeriesNum, balanceBytes, stopEnd);
        byte[] crc = CRCUtil.getCRCBytes(temp);
        byte[] msg = ByteUtil.mergeArrayBytes(temp, crc, endStr);
        log.info(ByteUtil.bytes2Hex(msg));
        // The lookup uses the raw serial string, as stored at login. If it misses, the method
        // returns false and nothing is written.
        ChannelHandlerContext ctx = deviceCtxMap.get(deviceSeriesNum);
        if (ctx == null) {
            return false;
        }
        ctx.writeAndFlush(msg);
        return true;
    }

}
