package com.lordara.eboxjava.modbus;

import com.elmenix.modbus.master.ModbusTcpMaster;
import com.elmenix.modbus.master.ModbusTcpMasterConfig;
import com.elmenix.modbus.requests.ReadCoilsRequest;
import com.elmenix.modbus.requests.ReadDiscreteInputsRequest;
import com.elmenix.modbus.requests.ReadHoldingRegistersRequest;
import com.elmenix.modbus.requests.ReadInputRegistersRequest;
import com.elmenix.modbus.requests.WriteMultipleRegistersRequest;
import com.elmenix.modbus.requests.WriteSingleCoilRequest;
import com.elmenix.modbus.requests.WriteSingleRegisterRequest;
import com.elmenix.modbus.responses.ReadCoilsResponse;
import com.elmenix.modbus.responses.ReadDiscreteInputsResponse;
import com.elmenix.modbus.responses.ReadHoldingRegistersResponse;
import com.elmenix.modbus.responses.ReadInputRegistersResponse;
import com.elmenix.modbus.responses.WriteMultipleRegistersResponse;
import com.elmenix.modbus.responses.WriteSingleCoilResponse;
import com.elmenix.modbus.responses.WriteSingleRegisterResponse;
import com.lordara.eboxjava.ctrl.IoCtrl;
import com.lordara.eboxjava.ctrl.SingleIoCtrl;
import com.lordara.eboxjava.entity.ServerConfig;
import com.lordara.eboxjava.entity.Station;
import com.lordara.eboxjava.entity.SystemConfig;
import com.lordara.eboxjava.modbus.request.ModbusRequestBody;
import com.lordara.eboxjava.modbus.request.RequestBase;
import com.lordara.eboxjava.sse.controller.SseController;
import com.lordara.eboxjava.util.ApplicationContextUtil;

import java.time.Duration;
import java.util.concurrent.CompletableFuture;

import lombok.Data;
import lombok.extern.slf4j.Slf4j;

/**
 * Wraps one Modbus TCP master for one ServerConfig and connects it while the object is being
 * built.
 */
@Data
@Slf4j
public class ModbusService {

	protected ServerConfig serverConfig;

	protected ModbusTcpMaster master;

	private SseController sseController;

	public ModbusService(ServerConfig serverConfig, SseController sseController) {
		this.serverConfig = serverConfig;
		this.sseController = sseController;
		// The timeout comes from the SystemConfig bean in whole seconds, and intValue drops any
		// fraction. The application context must already be up when this runs.
		ModbusTcpMasterConfig config = new ModbusTcpMasterConfig.Builder(serverConfig.getIp())
				.setPort(serverConfig.getServerPort())
				.setTimeout(
						Duration.ofSeconds(
								(ApplicationContextUtil.getApplicationContext().getBean(SystemConfig.class))
										.getTimeout().intValue()))
				.build();
		this.master = new ModbusTcpMaster(config, sseController);
		// get() blocks the constructor until the connect attempt ends. Any failure is only logged,
		// so the object is still built even if the connection was not made.
		try {
			this.master.connect().get();
			log.info("串口服务器连接成功, {}, {}", serverConfig.getIp(), serverConfig.getName());
		} catch (Throwable e) {
			log.error(e.getMessage());
		}
	}

	/**
	 * Address and quantity go to the request unchanged; unitId picks the slave and station is
	 * handed on to sendRequest.
	 */
	public CompletableFuture<ReadCoilsResponse> readCoils(int address, int quantity, int unitId, Station station) {
		return master.sendRequest(new ReadCoilsRequest(address, quantity), unitId, station);
	}

	/**
	 * Takes address, length and unit id from the nested request, and the station from the body
	 * itself.
	 */
	public CompletableFuture<ReadCoilsResponse> readCoils(ModbusRequestBody requestBody) {
		RequestBase request = requestBody.getRequest();
		return readCoils(request.getAddr(), request.getLen(), request.getUnitId(), requestBody.getStation());
	}

	public CompletableFuture<ReadDiscreteInputsResponse> readDiscreteInputs(int address, int quantity, int unitId,
			Station station) {
		return master.sendRequest(new ReadDiscreteInputsRequest(address, quantity), unitId, station);
	}

	public CompletableFuture<ReadDiscreteInputsResponse> readDiscreteInputs(ModbusRequestBody requestBody) {
		RequestBase request = requestBody.getRequest();
		return readDiscreteInputs(request.getAddr(), request.getLen(), request.getUnitId(), requestBody.getStation());
	}

	public CompletableFuture<ReadHoldingRegistersResponse> readHoldingRegisters(int address, int quantity, int unitId,
			Station station) {
		return master.sendRequest(new ReadHoldingRegistersRequest(address, quantity), unitId, station);
	}

	public CompletableFuture<ReadHoldingRegistersResponse> readHoldingRegisters(ModbusRequestBody requestBody) {
		RequestBase request = requestBody.getRequest();
		// Only this read overload logs the incoming request.
		log.info(request.toString());
		return readHoldingRegisters(request.getAddr(), request.getLen(), request.getUnitId(), requestBody.getStation());
	}

	public CompletableFuture<ReadInputRegistersResponse> readInputRegisters(int address, int quantity, int unitId,
			Station station) {
		return master.sendRequest(new ReadInputRegistersRequest(address, quantity), unitId, station);
	}

	public CompletableFuture<ReadInputRegistersResponse> readInputRegisters(ModbusRequestBody requestBody) {
		RequestBase request = requestBody.getRequest();
		return readInputRegisters(request.getAddr(), request.getLen(), request.getUnitId(), requestBody.getStation());
	}

	/**
	 * The coil address is the control's statusIndex and the unit id is its stationId. Writes never
	 * pass a station, only null.
	 */
	public CompletableFuture<WriteSingleCoilResponse> writeCoils(IoCtrl ioCtrl, Boolean val) {
		return master.sendRequest(new WriteSingleCoilRequest(ioCtrl.getStatusIndex(), val), ioCtrl.getStationId(), null);
	}

	public CompletableFuture<WriteSingleCoilResponse> writeCoils(SingleIoCtrl ioCtrl, Boolean val) {
		return master.sendRequest(new WriteSingleCoilRequest(ioCtrl.getStatusIndex(), val), ioCtrl.getStationId(), null);
	}

	public CompletableFuture<WriteSingleCoilResponse> writeCoils(int addr, boolean val, int stationId) {
		return master.sendRequest(new WriteSingleCoilRequest(addr, val), stationId, null);
	}

	public CompletableFuture<WriteSingleRegisterResponse> writeSingleRegister(int addr, int val, int stationId) {
		return master.sendRequest(new WriteSingleRegisterRequest(addr, val), stationId, null);
	}

	public CompletableFuture<WriteSingleRegisterResponse> writeSingleRegister(SingleIoCtrl ioCtrl, int val) {
		return master.sendRequest(new WriteSingleRegisterRequest(ioCtrl.getStatusIndex(), val), ioCtrl.getStationId(),
				null);
	}

	/**
	 * size is a count of registers and data holds 2 bytes per register, so size 3 needs 6 bytes.
	 */
	public CompletableFuture<WriteMultipleRegistersResponse> writeMultipleRegisters(int addr, int size, byte[] data,
			int stationId) {
		return master.sendRequest(new WriteMultipleRegistersRequest(addr, size, data), stationId, null);
	}

	public CompletableFuture<WriteMultipleRegistersResponse> writeMultipleRegisters(SingleIoCtrl ioCtrl, int size,
			byte[] data) {
		return master.sendRequest(new WriteMultipleRegistersRequest(ioCtrl.getStatusIndex(), size, data),
				ioCtrl.getStationId(), null);
	}

	/**
	 * Closes the master, so later requests on this instance go through a disconnected master.
	 */
	public void disConnect() {
		master.disconnect();
	}
}
