/*
 * Flattens a Netty buffer into one bit string, appending each byte's binary text in buffer order.
 */
package com.lordara.eboxjava.modbus;

import com.lordara.eboxjava.util.ByteUtil;

import io.netty.buffer.ByteBuf;

/**
 * IO解析方法提取
 */
public class IoResolveUtil {

	public static String ioBinStr(ByteBuf byteBuf) {
		byte[] bytes = ByteUtil.getBytes(byteBuf);
		StringBuilder res = new StringBuilder();
		for (byte b : bytes) {
			// 每个字节的二进制位倒序后拼接
			String s = ByteUtil.toBinStr(b);
			// Each byte's digits are reversed, so its bits appear in the opposite order to
			// toBinStr's output.
			String bin = new StringBuilder(s).reverse().toString();
			res.append(bin);
		}
		return res.toString();
	}


}
