package com.lordara.eboxjava.modbus;

/**
 * 3001 lies outside the one-byte Modbus function code range, so it cannot clash with a standard
 * code.
 */
public class CustomFunCode {

	/**
	 * 自定义功能码
	 * 响应按保持寄存器解析, 并跳过首字节
	 */
	public final static int LT_HGBH = 3001;

}
