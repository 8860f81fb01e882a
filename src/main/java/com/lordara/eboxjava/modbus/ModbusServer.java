/*
 * Modbus connection that request() drives: it takes a ModbusRequestBody and picks an inherited
 * ModbusService read method by the station's function code. The resulting CompletableFuture is
 * wrapped in a ModbusResponseFuture. The passive-listener and custom-request methods return null.
 */
package com.lordara.eboxjava.modbus;

import com.digitalpetri.modbus.responses.ModbusResponse;
import com.lordara.eboxjava.entity.ServerConfig;
import com.lordara.eboxjava.modbus.request.ModbusRequestBody;
import com.lordara.eboxjava.modbus.response.ModbusResponseFuture;
import com.lordara.eboxjava.proto.PassiveListener;
import com.lordara.eboxjava.proto.Request;
import com.lordara.eboxjava.proto.Response;
import com.lordara.eboxjava.proto.Server;
import com.lordara.eboxjava.sse.controller.SseController;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ModbusServer extends ModbusService implements Server {

    private static final Logger log = LoggerFactory.getLogger(ModbusServer.class);

    /**
     * The same controller is also handed to the superclass constructor.
     */
    private SseController sseController;

    public ModbusServer(ServerConfig serverConfig, SseController sseController) {
        super(serverConfig, sseController);
        this.sseController = sseController;
    }

    @Override
    public String getIp() {
        return this.serverConfig.getIp();
    }

    @Override
    public PassiveListener setPassiveListener(Transmitter transmitter, List<Request> req) {
        return null;
    }

    @Override
    public PassiveListener getPassiveListener() {
        return null;
    }

    @Override
    public Future<Response> customRequest(Request request) throws IOException {
        return null;
    }

    @Override
    public String getServerName() {
        return this.serverConfig.getName();
    }

    @Override
    public Future<Response> request(Request request) {
        if (request instanceof ModbusRequestBody) {
            ModbusRequestBody req = (ModbusRequestBody) request;
            // funcCode is an Integer, so a null value throws NullPointerException when the switch
            // unboxes it.
            Integer funcCode = req.getStation().getFuncCode();
            CompletableFuture<? extends ModbusResponse> future;
            // Codes 1, 2 and 4 read coils, discrete inputs and input registers. Code 3 and
            // CustomFunCode.LT_HGBH both read holding registers. Any other code throws.
            switch(funcCode) {
                case 1:
                    future = readCoils(req);
                    break;
                case 2:
                    future = readDiscreteInputs(req);
                    break;
                case 3:
                case CustomFunCode.LT_HGBH:
                    future = readHoldingRegisters(req);
                    break;
                case 4: 
                    future = readInputRegisters(req);
                    break;
                default:
                    throw new RuntimeException("不支持的功能码");
            }
            // This logs the future's completion state, not the response data.
            log.info(future.toString());
            return new ModbusResponseFuture(future);
        } else {
            // Requests of any other type are rejected rather than returning an empty future.
            throw new RequestTypeNotMatchExc();
        }
    }
}
