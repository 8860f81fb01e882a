/*
 * Builds the four-hex-digit length field for function codes "42" and "44": a 12-bit length value
 * preceded by a 4-bit checksum nibble. Any other code throws a RuntimeException.
 */
package com.lordara.eboxjava.pace;

import io.netty.buffer.ByteBuf;

public class LengthUtil {

    public static String lengthField(ByteBuf byteBuf, String cid) {
        int lenId = 0;
        switch (cid) {
            case "42":
            case "44":
                // The length value is fixed at 2 for both codes, and the byteBuf argument is never
                // read.
                lenId = 2;
                String bin = Integer.toBinaryString(lenId);
                int length = bin.length();
                if (length < 12) {
                    StringBuilder stringBuilder = new StringBuilder("");
                    for (int i = 0; i < 12 - length; i++) {
                        stringBuilder.append("0");
                    }
                    stringBuilder.append(bin);
                    bin = stringBuilder.toString();
                    length = 12;
                }
                String bit12 = bin.substring(length-12);

                // 计算校验码
                int bitSum = Integer.parseInt(bit12.substring(0, 4), 2) + Integer.parseInt(bit12.substring(4, 8), 2) + Integer.parseInt(bit12.substring(8, 12), 2);
                // The checksum nibble is the negated sum of the three nibbles mod 16: for
                // 000000000010, bitSum is 2 and lChkSum is -2, whose low four bits are 1110.
                int lChkSum = ~(bitSum % 16)+1;
                String chkBin = Integer.toBinaryString(lChkSum);
                int l = chkBin.length();
                String chkBit4 = chkBin.substring(l-4);

                //组装
                int intData = Integer.parseInt(chkBit4 + bit12, 2);
                // The nibble followed by the 12 bits gives 1110000000000010, so the result is
                // "e002".
                return Integer.toHexString(intData & 0xFFFF);
            default:
                throw new RuntimeException("无效的cid：" + cid);
        }
    }
}
