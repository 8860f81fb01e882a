/*
 * Encodes a PACERequest into an ASCII frame: 0x7E, version "25", station id, CID1 "46", function
 * code, length field, station id again as INFO, a four-digit checksum and 0x0D. Each character
 * between the start byte and the checksum is also fed to CheckSumComputer, so the checksum covers
 * exactly those bytes. The frame is assembled in a scratch buffer and then copied to the output.
 */
package com.lordara.eboxjava.pace;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;

public class ModbusMsgToPACEMsgOutboundHandler extends MessageToByteEncoder<PACERequest> {

    @Override
    protected void encode(ChannelHandlerContext ctx, PACERequest msg, ByteBuf out) {
        CheckSumComputer checkSumComputer = new CheckSumComputer();
        String stationId = msg.getStationId();
        String functionCode = msg.getFunctionCode();

        ByteBuf buffer = Unpooled.buffer(64);
        buffer.writeByte(0x7E);

        //ver2
        buffer.writeByte(0x32);
        buffer.writeByte(0x35);
        checkSumComputer.add(0x32);
        checkSumComputer.add(0x35);

        //ADR
        for (char c : stationId.toCharArray()) {
            checkSumComputer.add(c);
            // writeByte keeps only the low 8 bits of each char, so a non-ASCII character is
            // written as its low byte.
            buffer.writeByte(c);
        }

        //CID1
        buffer.writeByte(0x34);
        buffer.writeByte(0x36);
        checkSumComputer.add(0x34);
        checkSumComputer.add(0x36);

        //CID2
        for (char c : functionCode.toCharArray()) {
            checkSumComputer.add(c);
            buffer.writeByte(c);
        }

        //LENGTHID, 与其余字段一样写大写十六进制字符
        String hex = LengthUtil.lengthField(buffer, functionCode).toUpperCase();
        for (char c : hex.toCharArray()) {
            checkSumComputer.add(c);
            buffer.writeByte(c);
        }

        //INFO
        for (char c : stationId.toCharArray()) {
            checkSumComputer.add(c);
            buffer.writeByte(c);
        }

        //CHKSUM
        String hexSum = checkSumComputer.get().toUpperCase();
        // Left-pads the checksum to four digits: a checksum of "A3" is written as "00A3".
        for (int i = 0; i < 4 - hexSum.length(); i++) {
            buffer.writeByte('0');
        }
        for (char c : hexSum.toCharArray()) {
            buffer.writeByte(c);
        }
        buffer.writeByte(0x0D);

        out.writeBytes(buffer);
    }
}
