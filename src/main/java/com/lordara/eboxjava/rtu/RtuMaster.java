/*
 * Builds a transport over the socket's streams and a MessageControl configured with this master's
 * timeout and retries, then forwards requests to it. init() must succeed before send(), since conn
 * is null until then.
 */
package com.lordara.eboxjava.rtu;

import com.lordara.eboxjava.proto.Request;
import com.lordara.eboxjava.proto.Response;
import com.lordara.eboxjava.rtu.request.RtuRequestBody;

import java.io.IOException;

import lombok.extern.slf4j.Slf4j;

/**
 * Modbus RTU 主客户端 负责处理其内部的请求应答
 */
@Slf4j
public class RtuMaster {

	private int timeout = 500;
	private int retries = 2;
	private RtuSocket socket;
	private RtuTransport transport;
	private MessageControl conn;

	public RtuMaster(RtuSocket socket) {
		this.socket = socket;
	}

	public void init() throws IOException {
		transport = new RtuTransport(socket.getInputStream(), socket.getOutputStream());
		RtuMessageParser rtuMessageParser = new RtuMessageParser(true);
		MessageControl messageControl = new MessageControl();
		// Timeout and retries are copied once here, so later changes to these fields don't reach
		// the MessageControl.
		messageControl.setRetries(retries);
		messageControl.setTimeout(timeout);
		conn = messageControl;
		// Failures from wiring or starting the transport are rethrown as IOException, the same as
		// a connection failure.
		try {
			conn.start(transport,rtuMessageParser,new SerialWaitingRoomKeyFactory());
			transport.start("Modbus RTU master");
		} catch (Exception e) {
			// 初始化失败交给调用方(同连接失败), 不留下收不到应答的服务
			throw new IOException("RtuMaster 初始化错误", e);
		}
	}

	public Response send(Request request) throws IOException {
		Response value = null;
		// Requests that are not RtuRequestBody return null without anything being written; a
		// request that times out after every retry also gives null.
		if (request instanceof RtuRequestBody){
			RtuRequestBody requestBody = (RtuRequestBody) request;
			 Response response = conn.send(requestBody);
			if (response != null)
				value = response;
		}
		return value;

	}

}
