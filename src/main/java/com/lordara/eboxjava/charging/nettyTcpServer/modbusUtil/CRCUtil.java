/*
 * Wraps CRC16Util so a frame's CRC comes back as two bytes.
 */
package com.lordara.eboxjava.charging.nettyTcpServer.modbusUtil;

import com.lordara.eboxjava.util.CRC16Util;

public class CRCUtil {

    /**
     * Modbus CRC16, 按 Modbus 习惯低位在前
     */
    public static byte[] getCRCBytes(byte[] bytes) {
        String[] crc = CRC16Util.getCRC(bytes);
        // Each element is parsed as a hex string, and element 1 comes first in the result,
        // followed by element 0.
        return new byte[]{(byte) Integer.parseInt(crc[1], 16), (byte) Integer.parseInt(crc[0], 16)};
    }
}
