/*
 * Wraps one Modbus TCP master connected to the server described by a ServerConfig, and offers
 * typed reads and writes over that shared connection. Each read goes through sendRequest. It
 * publishes the request frame as hex to the station's loop SSE topic, and then the response frame
 * once it arrives. Writes go straight to the master and publish nothing. The constructor connects
 * the master and disConnect closes it. Every call returns the library's future, so callers chain
 * on the result instead of blocking.
 */
package com.lordara.eboxjava.modbus;

import com.digitalpetri.modbus.ModbusPdu;
import com.digitalpetri.modbus.codec.ModbusPduEncoder;
import com.digitalpetri.modbus.codec.ModbusRequestEncoder;
import com.digitalpetri.modbus.codec.ModbusResponseEncoder;
import com.digitalpetri.modbus.master.ModbusTcpMaster;
import com.digitalpetri.modbus.master.ModbusTcpMasterConfig;
import com.digitalpetri.modbus.requests.ModbusRequest;
import com.digitalpetri.modbus.requests.ReadCoilsRequest;
import com.digitalpetri.modbus.requests.ReadDiscreteInputsRequest;
import com.digitalpetri.modbus.requests.ReadHoldingRegistersRequest;
import com.digitalpetri.modbus.requests.ReadInputRegistersRequest;
import com.digitalpetri.modbus.requests.WriteMultipleRegistersRequest;
import com.digitalpetri.modbus.requests.WriteSingleCoilRequest;
import com.digitalpetri.modbus.requests.WriteSingleRegisterRequest;
import com.digitalpetri.modbus.responses.ModbusResponse;
import com.digitalpetri.modbus.responses.ReadCoilsResponse;
import com.digitalpetri.modbus.responses.ReadDiscreteInputsResponse;
import com.digitalpetri.modbus.responses.ReadHoldingRegistersResponse;
import com.digitalpetri.modbus.responses.ReadInputRegistersResponse;
import com.digitalpetri.modbus.responses.WriteMultipleRegistersResponse;
import com.digitalpetri.modbus.responses.WriteSingleCoilResponse;
import com.digitalpetri.modbus.responses.WriteSingleRegisterResponse;
import com.lordara.eboxjava.ctrl.IoCtrl;
import com.lordara.eboxjava.ctrl.SingleIoCtrl;
import com.lordara.eboxjava.entity.ServerConfig;
import com.lordara.eboxjava.entity.Station;
import com.lordara.eboxjava.entity.SystemConfig;
import com.lordara.eboxjava.modbus.request.ModbusRequestBody;
import com.lordara.eboxjava.modbus.request.RequestBase;
import com.lordara.eboxjava.sse.controller.SseController;
import com.lordara.eboxjava.util.ApplicationContextUtil;
import com.lordara.eboxjava.util.ByteUtil;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufHolder;
import io.netty.buffer.Unpooled;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.CompletableFuture;

import lombok.Data;
import lombok.extern.slf4j.Slf4j;

@Data
@Slf4j
public class ModbusService {

	/**
	 * Each published frame line starts with a bracketed stamp in this ISO local date-time form.
	 */
	private static final DateTimeFormatter DATE_TIME_FORMATTER = DateTimeFormatter.ISO_LOCAL_DATE_TIME;

	protected ServerConfig serverConfig;

	/**
	 * The single connection used by every read and write; the constructor creates it once.
	 */
	protected ModbusTcpMaster master;

	private SseController sseController;

	public ModbusService(ServerConfig serverConfig, SseController sseController) {
		this.serverConfig = serverConfig;
		this.sseController = sseController;
		// The timeout comes from the SystemConfig bean, fetched through the static application
		// context, so that context must be ready before this constructor runs; the intValue of the
		// setting is taken as whole seconds, so 3 gives a 3 s request timeout.
		ModbusTcpMasterConfig config = new ModbusTcpMasterConfig.Builder(serverConfig.getIp())
				.setPort(serverConfig.getServerPort())
				.setTimeout(
						Duration.ofSeconds(
								(ApplicationContextUtil.getApplicationContext().getBean(SystemConfig.class))
										.getTimeout().intValue()))
				.build();
		this.master = new ModbusTcpMaster(config);
		// Blocks until the connect attempt completes; a failure is only logged, so the service is
		// still built and returned.
		try {
			this.master.connect().get();
			log.info("串口服务器连接成功, {}, {}", serverConfig.getIp(), serverConfig.getName());
		} catch (Throwable e) {
			log.error(e.getMessage());
		}
	}

	/**
	 * Reads quantity coils from address on unit unitId; station only chooses the SSE topic that
	 * the frames go to.
	 */
	public CompletableFuture<ReadCoilsResponse> readCoils(int address, int quantity, int unitId, Station station) {
		return sendRequest(new ReadCoilsRequest(address, quantity), unitId, station);
	}

	/**
	 * Takes addr, len and unitId from the body's request and pairs them with the body's station;
	 * the other body-based reads unpack the same way.
	 */
	public CompletableFuture<ReadCoilsResponse> readCoils(ModbusRequestBody requestBody) {
		RequestBase request = requestBody.getRequest();
		return readCoils(request.getAddr(), request.getLen(), request.getUnitId(), requestBody.getStation());
	}

	public CompletableFuture<ReadDiscreteInputsResponse> readDiscreteInputs(int address, int quantity, int unitId,
			Station station) {
		return sendRequest(new ReadDiscreteInputsRequest(address, quantity), unitId, station);
	}

	public CompletableFuture<ReadDiscreteInputsResponse> readDiscreteInputs(ModbusRequestBody requestBody) {
		RequestBase request = requestBody.getRequest();
		return readDiscreteInputs(request.getAddr(), request.getLen(), request.getUnitId(), requestBody.getStation());
	}

	public CompletableFuture<ReadHoldingRegistersResponse> readHoldingRegisters(int address, int quantity, int unitId,
			Station station) {
		return sendRequest(new ReadHoldingRegistersRequest(address, quantity), unitId, station);
	}

	/**
	 * Unlike the other body-based reads, this one also logs the incoming request at info level.
	 */
	public CompletableFuture<ReadHoldingRegistersResponse> readHoldingRegisters(ModbusRequestBody requestBody) {
		RequestBase request = requestBody.getRequest();
		log.info(request.toString());
		return readHoldingRegisters(request.getAddr(), request.getLen(), request.getUnitId(), requestBody.getStation());
	}

	public CompletableFuture<ReadInputRegistersResponse> readInputRegisters(int address, int quantity, int unitId,
			Station station) {
		return sendRequest(new ReadInputRegistersRequest(address, quantity), unitId, station);
	}

	public CompletableFuture<ReadInputRegistersResponse> readInputRegisters(ModbusRequestBody requestBody) {
		RequestBase request = requestBody.getRequest();
		return readInputRegisters(request.getAddr(), request.getLen(), request.getUnitId(), requestBody.getStation());
	}

	/**
	 * The coil address is the control's statusIndex and the unit id is its stationId. Writes have
	 * no station, so nothing of them is published.
	 */
	public CompletableFuture<WriteSingleCoilResponse> writeCoils(IoCtrl ioCtrl, Boolean val) {
		return master.sendRequest(new WriteSingleCoilRequest(ioCtrl.getStatusIndex(), val), ioCtrl.getStationId());
	}

	public CompletableFuture<WriteSingleCoilResponse> writeCoils(SingleIoCtrl ioCtrl, Boolean val) {
		return master.sendRequest(new WriteSingleCoilRequest(ioCtrl.getStatusIndex(), val), ioCtrl.getStationId());
	}

	/**
	 * Writes one coil at addr on unit stationId with no SingleIoCtrl or IoCtrl involved.
	 */
	public CompletableFuture<WriteSingleCoilResponse> writeCoils(int addr, boolean val, int stationId) {
		return master.sendRequest(new WriteSingleCoilRequest(addr, val), stationId);
	}

	public CompletableFuture<WriteSingleRegisterResponse> writeSingleRegister(int addr, int val, int stationId) {
		return master.sendRequest(new WriteSingleRegisterRequest(addr, val), stationId);
	}

	public CompletableFuture<WriteSingleRegisterResponse> writeSingleRegister(SingleIoCtrl ioCtrl, int val) {
		return master.sendRequest(new WriteSingleRegisterRequest(ioCtrl.getStatusIndex(), val), ioCtrl.getStationId());
	}

	/**
	 * size is the register count and data is the payload; under the Modbus spec this payload has
	 * two bytes per register.
	 */
	public CompletableFuture<WriteMultipleRegistersResponse> writeMultipleRegisters(int addr, int size, byte[] data,
			int stationId) {
		return master.sendRequest(new WriteMultipleRegistersRequest(addr, size, data), stationId);
	}

	public CompletableFuture<WriteMultipleRegistersResponse> writeMultipleRegisters(SingleIoCtrl ioCtrl, int size,
			byte[] data) {
		return master.sendRequest(new WriteMultipleRegistersRequest(ioCtrl.getStatusIndex(), size, data),
				ioCtrl.getStationId());
	}

	/**
	 * 发送请求, 并把请求和响应报文(站号 + PDU, 十六进制)发布到该回路的 SSE 主题
	 */
	private <T extends ModbusResponse> CompletableFuture<T> sendRequest(ModbusRequest request, int unitId, Station station) {
		// The request frame is published before sending, so it appears even when the device never
		// answers.
		publish(station, "请求", unitId, request, new ModbusRequestEncoder());
		// 返回的 future 在响应发布之后才完成, 发布时不会与数据解析同时读缓冲区
		return master.<T>sendRequest(request, unitId).thenApply(response -> {
			publish(station, "响应", unitId, response, new ModbusResponseEncoder());
			return response;
		});
	}

	/**
	 * Builds the unit id byte followed by the encoded PDU; for example, unit 1 reading 2 holding
	 * registers from address 0 yields 01 03 00 00 00 02.
	 */
	private void publish(Station station, String type, int unitId, ModbusPdu pdu, ModbusPduEncoder encoder) {
		// A fresh unpooled heap buffer for this one frame; the finally block releases it.
		ByteBuf buffer = Unpooled.buffer().writeByte(unitId);
		// 库的编码器会读走并释放 PDU 携带的数据缓冲区: 先多持有一次并记下读位置, 编码后复原
		ByteBuf content = pdu instanceof ByteBufHolder ? ((ByteBufHolder) pdu).content().retain().markReaderIndex() : null;
		// Any exception in here, including one from a null station, is logged and swallowed, so a
		// publishing problem never fails the Modbus request.
		try {
			encoder.encode(pdu, buffer);
			sseController.publishMessage(station.getLoopUrl(), "[" + DATE_TIME_FORMATTER.format(LocalDateTime.now()) + "] " + type + ": " + ByteUtil.toHexStringModbus(ByteUtil.getBytes(buffer)));
		} catch (Exception e) {
			log.error(e.toString());
		} finally {
			// The retain above offsets the encoder's release, so only the reader index needs
			// restoring; the caller can then still read the response's data from the start.
			if (content != null) {
				content.resetReaderIndex();
			}
			buffer.release();
		}
	}

	/**
	 * Closes the shared master; the class has no reconnect method of its own.
	 */
	public void disConnect() {
		master.disconnect();
	}
}
