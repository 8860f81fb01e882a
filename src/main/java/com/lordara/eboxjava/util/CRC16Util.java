/*
 * Computes a CRC-16 checksum with polynomial 0xA001 and initial value 0xFFFF, returning two
 * lowercase hex strings, high byte first; main prints the checksum of a sample frame.
 */
package com.lordara.eboxjava.util;

import java.util.Arrays;

public class CRC16Util {

    public static String[] getCRC(byte[] bytes) {
        // Stays within 16 bits, because each byte is masked to 8 bits before the XOR, so the sign
        // bit is never set and the shifts fill with zeros.
        int crc = 0x0000FFFF;
//根据CRC-16协议设定的多项式
        int polynomial = 0x0000A001;
//crc遍历，计算每一次的crc值
        for (int i = 0; i < bytes.length; i++) {
            crc ^= (bytes[i] & 0xff);//将crc与byte数据做异或运算,结果是16位，注意这里为与0XFF做与析异运算
//遍历每一个bit位
            for (int j = 0; j < 8; j++) {
                if ((crc & 0x00000001) != 0)//bit判断crc的最后一位是否为1
                {
//自带符号型右移，最左端补什么位由原最左端决定
                    crc = crc >> 1;
                    crc = crc ^ polynomial;//crc与多项式做异或运算
                } else {
                    crc = crc >> 1;
                }
            }
        }
        StringBuilder hex = new StringBuilder(Integer.toHexString(crc));
        // Pads to four digits so the split below works, e.g. 0xA5 gives "a5", then "00a5", so high
        // is "00" and low is "a5".
        for (int i = hex.length(); i < 4; i++) {
            hex.insert(0, "0");
        }
        String high = hex.substring(0, 2);//高位
        String low = hex.substring(2);//低位
        return new String[]{high, low};
    }

    //测试代码
    public static void main(String[] args) {
        byte[] bytes = new byte[]{01, 04, 0x13, (byte) 0x87, 00, 01};
        String[] CRC = CRC16Util.getCRC(bytes);
        byte[] byteTemp = new byte[CRC.length];
        for (int i = 0; i < CRC.length; i++) {
            // Each element is already two hex digits, so this parses the whole string; values
            // above 0x7F become negative bytes.
            byteTemp[i] = Integer.valueOf(
                    CRC[i].substring(0, 2), 16).byteValue();
            System.out.println(Arrays.toString(byteTemp));
        }
        for (int i = 0; i < byteTemp.length; i++) {

            String str = Integer.toHexString(byteTemp[i] & 0xff);

            System.out.println(str);

        }
    }
}
