/*
 * Connects a TCP socket to the configured ip and port and keeps only its input and output streams,
 * which RtuMaster wraps in a transport.
 */
package com.lordara.eboxjava.rtu;

import com.lordara.eboxjava.entity.ServerConfig;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import lombok.Data;
import lombok.extern.slf4j.Slf4j;

@Data
@Slf4j
public class RtuSocket {
	private InputStream inputStream;
	private OutputStream outputStream;

	// 通过服务器配置文件创建socket
	public RtuSocket(ServerConfig serverConfig) throws IOException {
		// 创建一个socket到指定ip, port
		Socket socket = new Socket(serverConfig.getIp(), serverConfig.getServerPort());
		// Each read on the input stream blocks at most 5000 ms before throwing
		// SocketTimeoutException.
		socket.setSoTimeout(5000);
		// The Socket constructor either connects or throws, so this check is true whenever it is
		// reached.
		if (socket.isConnected()) { 
			log.info("Socket 连接成功:" + serverConfig.getIp());
		}
		this.outputStream = socket.getOutputStream();
		this.inputStream = socket.getInputStream();

	}

}
