/*
 * Feeds protobuf commands to WsClientEndpoint through a mocked WebSocket session, then reads coils
 * and holding registers back from unit 1 of the "modbus-demo" service to check what each command
 * changed. setUp starts the Modbus services only when none are registered yet and picks that
 * service by name. send runs one exchange and checks the reply's type and id. ctrl and ch build
 * the two request kinds, and coil and register read back the state.
 */
package com.lordara.eboxjava.ws;

import com.lordara.eboxjava.entity.Station;
import com.lordara.eboxjava.modbus.Bootstrap;
import com.lordara.eboxjava.modbus.ModbusInfoManager;
import com.lordara.eboxjava.modbus.ModbusService;

import io.netty.buffer.ByteBuf;

import javax.websocket.RemoteEndpoint;
import javax.websocket.Session;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;
import org.mockito.Mockito;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Commands from the platform's WebSocket, carried out on the Modbus slave stand-in (unit 1).
 */
@SpringBootTest
class WsClientEndpointTest {

    @Autowired
    private Bootstrap bootstrap;

    @Autowired
    private ModbusInfoManager infoManager;

    private ModbusService modbus;

    /**
     * Passed as the station argument to every read in coil and register; setUp sets its loop URL
     * before each test.
     */
    private final Station probe = new Station();

    @BeforeEach
    void setUp() {
        // Tests share one Spring context, so bootstrap.start runs only while the service map is
        // null or empty and is not repeated once services are registered.
        if (infoManager.getModbusServiceMap() == null || infoManager.getModbusServiceMap().isEmpty()) {
            bootstrap.start();
        }
        // getOneService's result is cast so the typed read and write methods used below are
        // reachable.
        modbus = (ModbusService) infoManager.getOneService("modbus-demo");
        probe.setLoopUrl("test-probe");
    }

    /**
     * Hands the command to the endpoint as the WebSocket would and returns its answer.
     */
    private static Message.CtrlResponse send(Message.MessageBody command) throws Exception {
        Session session = Mockito.mock(Session.class);
        RemoteEndpoint.Basic remote = Mockito.mock(RemoteEndpoint.Basic.class);
        Mockito.when(session.getBasicRemote()).thenReturn(remote);
        // The command arrives as raw protobuf bytes, the form a binary WebSocket frame carries.
        new WsClientEndpoint().onMessage(command.toByteArray(), session);
        ArgumentCaptor<Object> answer = ArgumentCaptor.forClass(Object.class);
        // Mockito's verify defaults to exactly one call, so the endpoint must answer with a single
        // sendObject whose argument is a byte array.
        Mockito.verify(remote).sendObject(answer.capture());
        Message.MessageBody body = Message.MessageBody.parseFrom((byte[]) answer.getValue());
        assertEquals(Message.MessageBody.DataType.CtrlResponse, body.getDataType());
        // The reply must echo the ctrl id of whichever request the body holds, plain or CH.
        assertEquals(command.hasCtrlRequest() ? command.getCtrlRequest().getCtrlId() : command.getCHCtrlRequest().getCtrlId(),
                body.getCtrlResponse().getCtrlId());
        return body.getCtrlResponse();
    }

    private static Message.MessageBody ctrl(Message.CtrlRequest.CtrlType type, String loopUrl, String node, String publishData) {
        // The ctrl id comes from type and payload; IO with "1" gives "t-IO-1".
        return Message.MessageBody.newBuilder().setDataType(Message.MessageBody.DataType.CtrlRequest)
                .setCtrlRequest(Message.CtrlRequest.newBuilder().setCtrlId("t-" + type + "-" + publishData).setType(type)
                        .setLoopUrl(loopUrl).setNode(node).setPublishData(publishData)).build();
    }

    private static Message.MessageBody ch(String ctrlId, String value) {
        return Message.MessageBody.newBuilder().setDataType(Message.MessageBody.DataType.CHCtrlRequest)
                .setCHCtrlRequest(Message.CHCtrlRequest.newBuilder().setCtrlId(ctrlId).setValue(value)).build();
    }

    private boolean coil(int address) throws Exception {
        ByteBuf coils = modbus.readCoils(address, 1, 1, probe).get().getCoilStatus();
        // One coil comes back as bit 0 of the first status byte.
        return (coils.getByte(0) & 1) == 1;
    }

    private int register(int address) throws Exception {
        // Read unsigned so a value such as 0xAAAA compares as 43690 rather than a negative short.
        return modbus.readHoldingRegisters(address, 1, 1, probe).get().getRegisters().getUnsignedShort(0);
    }

    @Test
    void ioAndSimpleRequestsFindTheirRowsByLoopNodeAndPublishData() throws Exception {
        // Coil 1 is set and register 0x15 cleared first, so the checks below can only pass if the
        // commands change them.
        modbus.writeCoils(1, true, 1).get();
        modbus.writeSingleRegister(0x15, 0, 1).get();
        assertEquals(Message.CtrlResponse.ResponseType.SUCCESS, send(ctrl(Message.CtrlRequest.CtrlType.IO, "M1/L3", "Sw", "1")).getType());
        assertEquals(false, coil(1));
        assertEquals(Message.CtrlResponse.ResponseType.SUCCESS, send(ctrl(Message.CtrlRequest.CtrlType.SIMPLE, "M1/L4", "Sw", "1")).getType());
        assertEquals(2, register(0x15));
        // A loop and node pair with no matching row answers FAIL rather than throwing.
        assertEquals(Message.CtrlResponse.ResponseType.FAIL, send(ctrl(Message.CtrlRequest.CtrlType.SIMPLE, "M9/L9", "Sw", "1")).getType());
    }

    @Test
    void singleIoWritesTheCoilForTrueOrFalseAndRegistersForCountAndHex() throws Exception {
        send(ctrl(Message.CtrlRequest.CtrlType.SINGLEIO, "M1/L5", "Sw", "True"));
        assertEquals(true, coil(2));
        send(ctrl(Message.CtrlRequest.CtrlType.SINGLEIO, "M1/L5", "Sw", "False"));
        assertEquals(false, coil(2));
        assertEquals(Message.CtrlResponse.ResponseType.SUCCESS,
                send(ctrl(Message.CtrlRequest.CtrlType.SINGLEIO, "M1/L6", "Set", "2#5555AAAA")).getType());
        assertEquals(0x5555, register(22));
        assertEquals(0xAAAA, register(23));
        assertEquals(Message.CtrlResponse.ResponseType.FAIL, send(ctrl(Message.CtrlRequest.CtrlType.SINGLEIO, "M9/L9", "Sw", "True")).getType());
    }

    @Test
    void chRequestsSwitchTheCoilOfTheServerAndPlcNamedInTheCtrlId() throws Exception {
        assertEquals(Message.CtrlResponse.ResponseType.SUCCESS, send(ch("modbus-demo#PLC1", "true")).getType());
        assertEquals(true, coil(3));
        // Upper-case "TRUE" is expected to leave coil 3 false, unlike the lower-case "true" above.
        send(ch("modbus-demo#PLC1", "TRUE"));
        assertEquals(false, coil(3));
        // The part after '#' names the PLC; an unknown one answers FAIL.
        assertEquals(Message.CtrlResponse.ResponseType.FAIL, send(ch("modbus-demo#NO-PLC", "true")).getType());
    }
}
