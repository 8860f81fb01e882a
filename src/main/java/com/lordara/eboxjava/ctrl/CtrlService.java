/*
 * Runs control commands against Modbus devices. Each entry point resolves a command row, writes
 * coils or registers through the ModbusService registered under the row's server name, and
 * publishes the new mapped value through MqPublisher. It then answers with a CtrlResponse message
 * carrying the caller's control id. Every write path makes up to three attempts and stops at the
 * first one whose futures complete; only InterruptedException or ExecutionException lead to
 * another attempt. ioCtrl writes a coil off, on, then off, and tracks how far it got, so a partial
 * failure is reported as UNKNOWN instead of FAIL.
 */
package com.lordara.eboxjava.ctrl;

import com.digitalpetri.modbus.responses.WriteSingleCoilResponse;
import com.lordara.eboxjava.modbus.ModbusInfoManager;
import com.lordara.eboxjava.modbus.ModbusService;
import com.lordara.eboxjava.modbus.MqPublisher;
import com.lordara.eboxjava.modbus.data.MappingResponse;
import com.lordara.eboxjava.service.ChCtrlService;
import com.lordara.eboxjava.service.IoCtrlService;
import com.lordara.eboxjava.service.SimpleCtrlService;
import com.lordara.eboxjava.service.SingleIoCtrlService;
import com.lordara.eboxjava.util.ByteUtil;
import com.lordara.eboxjava.ws.Message;

import java.util.concurrent.ExecutionException;

import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Service;

@Service
@Slf4j
public class CtrlService {
    private ModbusInfoManager infoManager;
    private MqPublisher mqPublisher;
    private SimpleCtrlService simpleCtrlService;

    private IoCtrlService ioCtrlService;
    private ChCtrlService chCtrlService;
    private SingleIoCtrlService singleIoCtrlService;

    public CtrlService(ModbusInfoManager infoManager, MqPublisher mqPublisher, SimpleCtrlService simpleCtrlService, IoCtrlService ioCtrlService,
                       ChCtrlService chCtrlService, SingleIoCtrlService singleIoCtrlService) {
        this.infoManager = infoManager;
        this.mqPublisher = mqPublisher;
        this.simpleCtrlService = simpleCtrlService;
        this.ioCtrlService = ioCtrlService;
        this.chCtrlService = chCtrlService;
        this.singleIoCtrlService = singleIoCtrlService;
    }

    public Message.MessageBody ioCtrl(Message.CtrlRequest request, String id) {
        return ioCtrl(ioCtrlService.getByIoCtrlRequest(request), id);
    }

    public Message.MessageBody ioCtrl(Integer id, String ctrlId) {
        IoCtrl ioCtrl = ioCtrlService.getById(id);
        return ioCtrl(ioCtrl, ctrlId);
    }

    /**
     * Throws on a null row rather than answering FAIL.
     */
    public Message.MessageBody ioCtrl(IoCtrl ioCtrl, String id) {
        if (ioCtrl == null) {
            throw new RuntimeException("io控制指令 不存在");
        }

        // 已完成的写入步骤：1 复位，2 置位，3 再次复位
        int status = -1;

        // A missing service skips every attempt and leaves status at -1, which ends in FAIL.
        ModbusService modbusService = (ModbusService) infoManager.getOneService(ioCtrl.getServerName());
        if (modbusService != null) {
            int retrySize = 3;
            WriteSingleCoilResponse response = null;
            for (int i = 0; i < retrySize; ++i) {
                try {
                    // 置位已写成功时, 重试只补写最后的复位, 不再置位(否则设备再动作一次)
                    if (status < 2) {
                        // The off write comes before the on write so that each attempt starts from
                        // a reset coil.
                        modbusService.writeCoils(ioCtrl, false).get();
                        // Math.max keeps a retry from lowering the progress recorded by an earlier
                        // attempt.
                        status = Math.max(status, 1);
                        response = modbusService.writeCoils(ioCtrl, true).get();
                        status = Math.max(status, 2);
                    }
                    // Runs on every attempt, including a retry after the on write already
                    // succeeded.
                    modbusService.writeCoils(ioCtrl, false).get();
                    status = Math.max(status, 3);

                    // response is the result of the on write; when a retry skips that write,
                    // response still holds the earlier attempt's value, because status reaches 2
                    // only after response is assigned.
                    int value = response.getValue();
                    log.info("控制响应, {}", Integer.toHexString(value));

                    MappingResponse mappingResponse = new MappingResponse();
                    // The published key is the loop URL followed by the node, and the value is the
                    // row's own publishData.
                    mappingResponse.put(ioCtrl.getLoopUrl() + ioCtrl.getNode(), ioCtrl.getPublishData());
                    mqPublisher.sendMappingStatus(mappingResponse, ioCtrl.getServerName());

                    log.info("控制成功, {}", id);
                    return ctrlSuccess(id);
                } catch (InterruptedException | ExecutionException e) {
                    log.error(e.getMessage());
                }
            }
        }

        // Example: if the on write fails on all three attempts, status stays at 1 and the result
        // is FAIL; if the on write succeeded but the final off write failed three times, status is
        // 2 and the result is UNKNOWN, since the device may already have acted.
        if (status < 2) {
            log.info("控制失败, {}", id);
            return ctrlFail(id);
        } else {
            log.info("控制结果未知, {}", id);
            return ctrlUnknown(id);
        }
    }

    public Message.MessageBody simpleCtrl(Message.CtrlRequest request, String ctrlId) {
        return simpleCtrl(simpleCtrlService.getBySimpleCtrlRequest(request), ctrlId);
    }

    public Message.MessageBody simpleCtrl(Integer id, String ctrlId) {
        return simpleCtrl(simpleCtrlService.getById(id), ctrlId);
    }

    /**
     * A null row, a missing service, or three failed attempts all end in FAIL, and each logs the
     * same not-found message.
     */
    public Message.MessageBody simpleCtrl(SimpleCtrl simpleCtrl, String ctrlId) {
        if (simpleCtrl != null) {
            String serverName = simpleCtrl.getServerName();
            String startHex = simpleCtrl.getStartHex();
            Integer stationId = simpleCtrl.getStationId();
            byte[] values = simpleCtrl.values();
            int length = values.length;
            ModbusService modbusService = (ModbusService) infoManager.getOneService(serverName);
            for (int i = 0; modbusService != null && i < 3; ++i) {
                try {
                    // length counts bytes at two per register, so 4 bytes write 2 registers
                    // starting at the address parsed from startHex as hex, e.g. "0A" gives 10.
                    modbusService.writeMultipleRegisters(Integer.parseUnsignedInt(startHex, 16), length / 2, values, stationId).get();

                    MappingResponse mappingResponse = new MappingResponse();
                    mappingResponse.put(simpleCtrl.getLoopUrl() + simpleCtrl.getNode(), simpleCtrl.getPublishData());
                    mqPublisher.sendMappingStatus(mappingResponse, simpleCtrl.getServerName());

                    log.info("控制成功, {}", ctrlId);
                    return ctrlSuccess(ctrlId);
                } catch (InterruptedException | ExecutionException e) {
                    e.printStackTrace();
                }
            }
        }

        log.error("未找到 id 对应的控制指令");
        return ctrlFail(ctrlId);
    }

    /**
     * ctrlId 形如 "服务名#PLC id", 据此查出线圈控制行, 向其线圈写入 value
     */
    public Message.MessageBody chCtrl(Message.CHCtrlRequest request, String ctrlId, boolean value) {
        // With a limit of 2, any further '#' stays in the second part; e.g. "pump#12" looks up
        // service "pump" with PLC id "12", while an id with no '#' finds no row and returns FAIL.
        String[] keys = ctrlId.split("#", 2);
        ChCtrl chCtrl = keys.length == 2 ? chCtrlService.getByChCtrlRequest(keys[0], keys[1]) : null;
        if (chCtrl != null) {
            ModbusService modbusService = (ModbusService) infoManager.getOneService(chCtrl.getServerName());
            for (int i = 0; modbusService != null && i < 3; ++i) {
                try {
                    // The coil index and station come from the row and the written value is the
                    // caller's boolean, but the value published below is the request's own value
                    // field.
                    modbusService.writeCoils(chCtrl.getStatusIndex(), value, chCtrl.getStationId()).get();

                    MappingResponse mappingResponse = new MappingResponse();
                    mappingResponse.put(chCtrl.getLoopUrl() + chCtrl.getNode(), request.getValue());
                    mqPublisher.sendMappingStatus(mappingResponse, chCtrl.getServerName());

                    log.info("控制成功, {}", ctrlId);
                    return ctrlSuccess(ctrlId);
                } catch (InterruptedException | ExecutionException e) {
                    log.error(e.getMessage());
                }
            }
        }

        log.info("控制失败, {}", ctrlId);
        return ctrlFail(ctrlId);
    }

    /**
     * publishData 为 "True"/"False" 时写该行 statusIndex 处的线圈; 为 "寄存器个数#十六进制值" (如 "1#5555") 时从 statusIndex 起写寄存器
     */
    public Message.MessageBody singleIOCtrl(Message.CtrlRequest request, String ctrlId) {
        // publishData from the request decides the kind of write, so it must not be null; contains
        // would otherwise throw NullPointerException, which the retry loop does not catch.
        SingleIoCtrl singleIoCtrl = singleIoCtrlService.getBySingleIoCtrlRequest(request);
        String publishData = request.getPublishData();
        if (singleIoCtrl != null) {
            ModbusService modbusService = (ModbusService) infoManager.getOneService(singleIoCtrl.getServerName());
            for (int i = 0; modbusService != null && i < 3; ++i) {
                try {
                    if (publishData.contains("#")) {
                        // "寄存器个数#十六进制值", 如 "1#5555": 从该行的 status_index 起写入
                        String[] data = publishData.split("#", 2);
                        // The count is the leading decimal number and the text after '#' goes to
                        // ByteUtil.hexToBytes; a non-numeric count throws NumberFormatException,
                        // which leaves the loop without a retry.
                        modbusService.writeMultipleRegisters(singleIoCtrl, Integer.parseInt(data[0]), ByteUtil.hexToBytes(data[1])).get();
                    } else {
                        // Any text other than "True" in any letter case, including "False" or "1",
                        // writes false.
                        modbusService.writeCoils(singleIoCtrl, "True".equalsIgnoreCase(publishData)).get();
                    }

                    MappingResponse mappingResponse = new MappingResponse();
                    // Publishes the request's raw string, so a register write publishes text such
                    // as "1#5555" unchanged.
                    mappingResponse.put(singleIoCtrl.getLoopUrl() + singleIoCtrl.getNode(), publishData);
                    mqPublisher.sendMappingStatus(mappingResponse, singleIoCtrl.getServerName());

                    log.info("控制成功, {}", ctrlId);
                    return ctrlSuccess(ctrlId);
                } catch (InterruptedException | ExecutionException e) {
                    log.error(e.getMessage());
                }
            }
        }

        log.info("控制失败, {}", ctrlId);
        return ctrlFail(ctrlId);
    }

    private Message.MessageBody ctrlSuccess(String id) {
        return getInstance(id, Message.CtrlResponse.ResponseType.SUCCESS);
    }

    private Message.MessageBody ctrlFail(String id) {
        return getInstance(id, Message.CtrlResponse.ResponseType.FAIL);
    }

    private Message.MessageBody ctrlUnknown(String id) {
        return getInstance(id, Message.CtrlResponse.ResponseType.UNKNOWN);
    }

    /**
     * All three result helpers build their message here: a MessageBody of type CtrlResponse that
     * wraps the given id and result type.
     */
    private Message.MessageBody getInstance(String id, Message.CtrlResponse.ResponseType responseType) {
        Message.MessageBody.Builder builder = Message.MessageBody.newBuilder();
        builder.setDataType(Message.MessageBody.DataType.CtrlResponse);
        Message.CtrlResponse.Builder ctrlResponse = Message.CtrlResponse.newBuilder();
        ctrlResponse.setCtrlId(id);
        ctrlResponse.setType(responseType);
        builder.setCtrlResponse(ctrlResponse.build());

        return builder.build();
    }
}
