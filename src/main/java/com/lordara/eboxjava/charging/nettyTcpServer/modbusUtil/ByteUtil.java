/*
 * Byte helpers for charging-pile frames: slicing, hex rendering, unsigned big-endian parsing,
 * ASCII decoding, packed BCD encoding, concatenation and big-endian int encoding. The methods
 * share no state, and bytes2Hex reuses bytes2HexShow and strips its spaces.
 */
package com.lordara.eboxjava.charging.nettyTcpServer.modbusUtil;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * 充电桩报文的字节工具, 多字节数值均为大端
 */
public class ByteUtil {

    /**
     * 截取 [start, end)
     */
    public static byte[] subBytes(byte[] bytes, int start, int end) {
        return Arrays.copyOfRange(bytes, start, end);
    }

    /**
     * 空格分隔的大写十六进制, 如 "4B 48"
     */
    public static String bytes2HexShow(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // Masking with 0xFF turns the signed byte into 0..255, so 0xFF prints as FF rather
            // than FFFFFFFF. The separator is added only once the builder holds text, so there is
            // no leading space.
            sb.append(sb.length() > 0 ? " " : "").append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }

    /**
     * 无分隔的大写十六进制, 如 "4B48"
     */
    public static String bytes2Hex(byte[] bytes) {
        return bytes2HexShow(bytes).replace(" ", "");
    }

    /**
     * 按无符号大端解析为整数
     */
    public static int bytes2Hex2Integer(byte[] bytes) {
        int res = 0;
        for (byte b : bytes) {
            // Each byte shifts the total left by 8, so {0x01, 0x2C} gives 300. Beyond four bytes
            // the earliest bytes are shifted out, and four bytes with the top bit set give a
            // negative int.
            res = (res << 8) | (b & 0xFF);
        }
        return res;
    }

    /**
     * 按 ASCII 解析, 去掉首尾的空白和补位的 0x00
     */
    public static String bytes2Hex2ASC(byte[] bytes) {
        // Bytes of 0x80 and above decode to the replacement character, and trim strips 0x00
        // because it removes every char up to the space.
        return new String(bytes, StandardCharsets.US_ASCII).trim();
    }

    /**
     * 数字串转压缩 BCD, 如 "20240131" -> 20 24 01 31, 奇数位时前补 0
     */
    public static byte[] str2BcdBytes(String str) {
        if (str.length() % 2 != 0) {
            str = "0" + str;
        }
        byte[] bcd = new byte[str.length() / 2];
        for (int i = 0; i < bcd.length; i++) {
            // The first digit of each pair goes in the upper nibble, so "123" is padded to "0123"
            // and becomes 0x01 0x23.
            bcd[i] = (byte) ((Character.digit(str.charAt(2 * i), 16) << 4) | Character.digit(str.charAt(2 * i + 1), 16));
        }
        return bcd;
    }

    /**
     * 按顺序拼接
     */
    public static byte[] mergeArrayBytes(byte[]... arrays) {
        byte[] res = new byte[Arrays.stream(arrays).mapToInt(a -> a.length).sum()];
        int index = 0;
        for (byte[] array : arrays) {
            System.arraycopy(array, 0, res, index, array.length);
            index += array.length;
        }
        return res;
    }

    public static byte[] intTo2Byte(int value) {
        // Only the low 16 bits are kept, high byte first, so 300 gives 0x01 0x2C.
        return new byte[]{(byte) (value >> 8), (byte) value};
    }

    public static byte[] intTo4byte(int value) {
        return new byte[]{(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value};
    }

    /**
     * 清零后返回同一数组
     */
    public static byte[] byteArrayReset(byte[] bytes) {
        Arrays.fill(bytes, (byte) 0);
        return bytes;
    }
}
