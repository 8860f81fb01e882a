/*
 * Encodes outgoing Modbus TCP requests into big-endian frames on a Netty channel. Function codes 3
 * and 4 (read registers) and 0x10 (write multiple registers) are built into a 64-byte heap buffer,
 * starting with the MBAP header. For codes 3 and 4, a spaced hex dump of the frame is also
 * published with a timestamp to the station's SSE loop URL. The static toHH and toH helpers supply
 * every multi-byte field.
 */
package com.lordara.eboxjava.modbustcp;

import com.lordara.eboxjava.modbustcp.request.ModbusTcpRequestBody;
import com.lordara.eboxjava.sse.controller.SseController;
import com.lordara.eboxjava.util.ByteUtil;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 请求编码 ModbusMsg --> ByteBuf
 */
public class ModbusMsgToModbusTcpMsgOutboundHander extends MessageToByteEncoder<ModbusTcpRequestBody> {

    private static final Logger log = LoggerFactory.getLogger(ModbusMsgToModbusTcpMsgOutboundHander.class);

    private SseController sseController;

    private DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ISO_LOCAL_DATE_TIME;

    public ModbusMsgToModbusTcpMsgOutboundHander(SseController sseController) {
        // true asks Netty to use a direct buffer for the encoded output when it can.
        super(true);
        this.sseController = sseController;
    }

    /**
     * Encode a message into a {@link ByteBuf}. This method will be called for each written message that can be handled
     * by this encoder.
     *
     * @param ctx the {@link ChannelHandlerContext} which this {@link MessageToByteEncoder} belongs to
     * @param msg the message to encode
     * @param out the {@link ByteBuf} into which the encoded message will be written
     * @throws Exception is thrown if an error occurs
     */
    @Override
    protected void encode(ChannelHandlerContext ctx, ModbusTcpRequestBody msg, ByteBuf out) throws Exception {
        // Any exception, including one from unboxing a null transaction id or data value, is
        // logged and leaves out empty, so nothing is sent for that message.
        try {
            //站号
            int stationId = msg.getRequest().getUnitId();
            //功能码
            int functionCode = msg.getRequest().getFuncCode();
            //起始地址
            int startAddr = msg.getRequest().getAddr();
            //数据长度
            int dataLength = msg.getRequest().getLen();

            /**
             * 填写报文
             */
            ByteBuf buffer = Unpooled.buffer(64);

            // This stays empty for function code 0x10, so only the 3/4 branch publishes a hex dump.
            String publishData = "";

            switch (functionCode) {
                case 3:
                case 4:
                    publishData = ByteUtil.toHexStringModbus(toHH(msg.getRequest().getTransactionId().intValue())) +" 00 00 00 06 "+ByteUtil.toHexString(toH(stationId)) +" "+ ByteUtil.toHexString(toH(functionCode)) + " " + ByteUtil.toHexStringModbus(toHH(startAddr)) + " " + ByteUtil.toHexStringModbus(toHH(dataLength));
                    // Transaction id, protocol id 0, then length 6, which covers unit, function,
                    // address and quantity; e.g. transaction 1, unit 1, code 3, address 0 and 10
                    // registers give 00 01 00 00 00 06 01 03 00 00 00 0A.
                    buffer.writeBytes(toHH(msg.getRequest().getTransactionId().intValue()));
                    buffer.writeByte(0);
                    buffer.writeByte(0);
                    buffer.writeByte(0);
                    buffer.writeByte(6);
                    buffer.writeBytes(toH(stationId));
                    buffer.writeBytes(toH(functionCode));
                    buffer.writeBytes(toHH(startAddr));
                    buffer.writeBytes(toHH(dataLength));
                    break;
                case 0x10:
                    buffer.writeBytes(toHH(msg.getRequest().getTransactionId().intValue()));
                    buffer.writeByte(0);
                    buffer.writeByte(0);
                    buffer.writeByte(0);
                    // Low length byte after a zero high byte: unit, function, two address bytes,
                    // two quantity bytes and the byte count make 7, plus two bytes per register,
                    // so 2 registers give 11.
                    buffer.writeBytes(toH(7 + (dataLength * 2)));
                    buffer.writeBytes(toH(stationId));
                    buffer.writeBytes(toH(functionCode));
                    buffer.writeBytes(toHH(startAddr));
                    buffer.writeBytes(toHH(dataLength));
                    buffer.writeBytes(toH(dataLength * 2));
                    // The data value is written as dataLength*2 big-endian bytes, e.g. its low 4
                    // bytes for 2 registers.
                    buffer.writeBytes(toH(msg.getRequest().getData(), dataLength * 2));
                    break;
                default:
                    // Other function codes write nothing and skip the SSE publish.
                    return;
            }
            //请求发送发布数据
            try {
                // A publishing failure is only logged, so the frame is still written.
                LocalDateTime localDateTime = LocalDateTime.now();
                sseController.publishMessage(msg.getStation().getLoopUrl(), "[" + dateTimeFormatter.format(localDateTime) + "] 请求: " + publishData);
            }catch (Exception e) {
                log.error(e.toString());
            }
            out.writeBytes(buffer);
        } catch (Exception e) {
            log.error("请求编码发生错误" + e.toString());
        }
    }


    /**
     * Reads 0xFC 0xF7 once as one unsigned short (64759) and once as two signed bytes (-4, -9);
     * copiedBuffer gives each loop its own reader index.
     */
    public static void main(String[] args) {
        Integer.toHexString(255);
        Integer.toHexString(32205);
        Integer.toHexString(8);
        ByteBuf buffer = Unpooled.buffer(12);

        buffer.writeBytes(new byte[] {(byte) 0xFC,(byte) 0xF7});

        ByteBuf byteBuf = Unpooled.copiedBuffer(buffer);
        ByteBuf byteBuf1 = Unpooled.copiedBuffer(buffer);
        while (byteBuf.isReadable()){
            log.info(byteBuf.readUnsignedShort()+"");
        }
        while (byteBuf1.isReadable()){
            log.info(byteBuf1.readByte()+"");
        }
    }

    /**
     * Low 16 bits of n, high byte first; e.g. 0x1234 gives {0x12, 0x34}, and 0x12345 gives {0x23,
     * 0x45} because higher bits are dropped.
     */
    public static byte[] toHH(int n) {
        byte[] b = new byte[2];
        b[1] = (byte) (n & 0xff);
        b[0] = (byte) (n >> 8 & 0xff);
        return b;
    }

    /**
     * Keeps only the lowest 8 bits, e.g. 300 becomes 44.
     */
    public static byte[] toH(int n) {
        byte[] b = new byte[1];
        b[0] = (byte) (n & 0xff);
        return b;
    }


    /**
     * Low len*8 bits of n as len big-endian bytes; e.g. 0x01020304 with len 4 gives {1, 2, 3, 4},
     * and with len 2 gives {3, 4}.
     */
    public static byte[] toH(Long n, int len) {
        byte[] b = new byte[len];
        // big-endian: last byte holds the lowest 8 bits
        for (int i = len-1; i >= 0; i--) {
            b[i] = (byte) (n >> (len-1-i) * 8 & 0xffL);
        }
        return b;
    }
}
