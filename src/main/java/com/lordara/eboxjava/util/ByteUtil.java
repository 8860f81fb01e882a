/*
 * Static helpers that convert between bytes, Netty buffers and hex, binary or integer forms. The
 * ByteBuf variants move the buffer's reader index forward, so the caller's buffer is consumed. Use
 * the duplicate of a buffer if it must be read again.
 */
package com.lordara.eboxjava.util;

import io.netty.buffer.ByteBuf;

/**
 * 字节与十六进制、二进制字符串之间的转换
 */
public class ByteUtil {

    /**
     * 读出缓冲区剩余的全部字节(会消费缓冲区)
     */
    public static byte[] getBytes(ByteBuf byteBuf) {
        byte[] bytes = new byte[byteBuf.readableBytes()];
        byteBuf.readBytes(bytes);
        return bytes;
    }

    /**
     * 十六进制字符串, 无分隔, 如 "0001"
     */
    public static String toHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // b & 0xFF turns the byte into 0..255, so each byte gives exactly two upper-case
            // digits; for example, byte -1 becomes FF.
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }

    public static String toHexString(ByteBuf byteBuf) {
        return toHexString(getBytes(byteBuf));
    }

    /**
     * 按 modbus 报文习惯以空格分隔的十六进制字符串, 如 "00 01"
     */
    public static String toHexStringModbus(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }

    /**
     * 按大端无符号解析为整数
     */
    public static int toHexInt(byte[] bytes) {
        int res = 0;
        for (byte b : bytes) {
            // Shifts in one byte at a time: {0x01, 0x02} gives 0x0102 = 258, and an empty array
            // gives 0. With more than four bytes the first ones are shifted out of the int.
            res = (res << 8) | (b & 0xFF);
        }
        return res;
    }

    /**
     * 一个字节的 8 位二进制字符串, 高位在前
     */
    public static String toBinStr(byte b) {
        String bin = Integer.toBinaryString(b & 0xFF);
        // Left-pads to 8 digits: byte 5 gives "101", which becomes "00000101".
        return "00000000".substring(bin.length()) + bin;
    }

    /**
     * 缓冲区剩余字节的二进制字符串(会消费缓冲区)
     */
    public static String toBinStr(ByteBuf byteBuf) {
        StringBuilder sb = new StringBuilder();
        for (byte b : getBytes(byteBuf)) {
            sb.append(toBinStr(b));
        }
        return sb.toString();
    }

    /**
     * 缓冲区剩余字节按有符号 short 读出(会消费缓冲区)
     */
    public static Short[] getShorts(ByteBuf byteBuf) {
        // An odd trailing byte is not read and stays in the buffer; for example, 5 readable bytes
        // give 2 shorts.
        Short[] shorts = new Short[byteBuf.readableBytes() / 2];
        for (int i = 0; i < shorts.length; i++) {
            shorts[i] = byteBuf.readShort();
        }
        return shorts;
    }

    /**
     * 左补零到 width 位的大写十六进制, 如 toHex(10, 4) = "000A"
     */
    public static String toHex(Integer value, int width) {
        // Integer.toHexString gives 8 two's-complement digits for a negative value, and a result
        // longer than width is not cut.
        String hex = Integer.toHexString(value).toUpperCase();
        StringBuilder sb = new StringBuilder();
        for (int i = hex.length(); i < width; i++) {
            sb.append('0');
        }
        return sb.append(hex).toString();
    }

    /**
     * 十六进制字符串转字节数组, 可含空格
     */
    public static byte[] hexToBytes(String hex) {
        hex = hex.replace(" ", "");
        // With an odd digit count the last digit is ignored; for example, "0A 1" gives the single
        // byte 0x0A.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }
}
