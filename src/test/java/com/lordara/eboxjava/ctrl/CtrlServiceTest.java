/*
 * Runs CtrlService.ioCtrl once against a mocked ModbusServer that a mocked ModbusInfoManager
 * returns for "modbus-demo". Writes of false are scripted to succeed, fail with a
 * TimeoutException, then succeed. Writes of true succeed with 0xFF00. The pulse is reset, set,
 * reset, so the failure lands on the final reset. The test expects SUCCESS with one set and three
 * resets: only the final reset is repeated, and the coil is never set a second time.
 */
package com.lordara.eboxjava.ctrl;

import com.digitalpetri.modbus.responses.WriteSingleCoilResponse;
import com.lordara.eboxjava.modbus.ModbusInfoManager;
import com.lordara.eboxjava.modbus.ModbusServer;
import com.lordara.eboxjava.modbus.MqPublisher;
import com.lordara.eboxjava.ws.Message;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeoutException;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

/**
 * The io control pulse (reset, set, reset) against a Modbus service whose writes are scripted.
 */
class CtrlServiceTest {

    @Test
    void aFailedFinalResetIsWrittenAgainWithoutSettingTheCoilTwice() {
        IoCtrl io = new IoCtrl();
        io.setServerName("modbus-demo");
        io.setStationId(1);
        io.setStatusIndex(1);
        ModbusServer modbus = mock(ModbusServer.class);
        ModbusInfoManager infoManager = mock(ModbusInfoManager.class);
        when(infoManager.getOneService("modbus-demo")).thenReturn(modbus);
        CompletableFuture<WriteSingleCoilResponse> noAnswer = new CompletableFuture<>();
        // The future has already failed, so waiting on it throws at once and no real timeout has
        // to pass.
        noAnswer.completeExceptionally(new TimeoutException());
        // Consecutive answers: the first reset succeeds, the final reset fails, and its repeat
        // succeeds.
        when(modbus.writeCoils(io, false)).thenReturn(written(0), noAnswer, written(0));
        when(modbus.writeCoils(io, true)).thenReturn(written(0xFF00));

        Message.MessageBody body = new CtrlService(infoManager, mock(MqPublisher.class), null, null, null, null).ioCtrl(io, "c1");

        assertEquals(Message.CtrlResponse.ResponseType.SUCCESS, body.getCtrlResponse().getType());
        verify(modbus, times(1)).writeCoils(io, true);
        verify(modbus, times(3)).writeCoils(io, false);
    }

    /**
     * 0xFF00 is the Modbus value for a coil switched on, and 0 for off.
     */
    static CompletableFuture<WriteSingleCoilResponse> written(int value) {
        return CompletableFuture.completedFuture(new WriteSingleCoilResponse(1, value));
    }
}
