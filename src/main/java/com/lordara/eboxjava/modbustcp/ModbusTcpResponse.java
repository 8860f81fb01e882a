/*
 * Parses one raw Modbus TCP reply frame in the constructor. It reads the transaction id, the
 * station number and the function code from fixed header offsets, and keeps every byte after
 * offset 8 as the payload that getData returns.
 */
package com.lordara.eboxjava.modbustcp;

import com.lordara.eboxjava.proto.Response;
import com.lordara.eboxjava.util.ByteUtil;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.Arrays;

import lombok.Data;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Data
public class ModbusTcpResponse implements Response {


    private static final Logger log = LoggerFactory.getLogger(ModbusTcpResponse.class);
    /**
     * A frame must be longer than this to be parsed, so it holds at least one payload byte. A
     * 9-byte frame, such as a Modbus exception reply, throws.
     */
    private static final int ABNORMAL_LEN = 0X09;

    private ByteBuf in;

    private Integer mid;

    private Integer stationId;

    private Integer functionCode;

    /*原始数据*/
    private byte[] bytes;
    private byte[] data;
    private Long timestamp;

    /**
     * Takes all readable bytes as one frame (the decoder cuts frames). A frame of 9 bytes or fewer throws.
     */
    public ModbusTcpResponse(ByteBuf in) {
        this.in = in;
        this.timestamp = System.currentTimeMillis();
        this.bytes = ByteUtil.getBytes(in);
        //异常处理
        if (bytes.length <= ABNORMAL_LEN) {
            throw new RuntimeException("请求数据异常");
        }
        //第 7 个字节为站号(单元标识, MBAP 头末字节), 第 8 个字节为功能码
        stationId = ByteUtil.toHexInt(new byte[]{bytes[6]});
        functionCode = ByteUtil.toHexInt(new byte[]{bytes[7]});
        //前两个字节为事务标识符(mid)
        //FC F7 00 00 00 0B 01 03 06 12 01 00 02 00 03
        mid = ByteUtil.toHexInt(new byte[]{bytes[0], bytes[1]});

        log.info("[原始数据组]"+Arrays.toString(bytes));

        // Skips the 7-byte MBAP header, the function code and the byte-count byte. For the 15-byte
        // sample frame above, this leaves 6 bytes: 12 01 00 02 00 03.
        data = new byte[bytes.length - 9 ];
        for (int i = 0; i < bytes.length -9; i++) {
            data[i] = bytes[i + 9];
        }
        log.info("[结果数据组]"+bytes.length+":"+Arrays.toString(data));
    }

    @Override
    public ByteBuf getData() {
        // Builds a new buffer from data on each call, so a reader that consumes it does not change
        // this object's stored payload.
        return Unpooled.copiedBuffer(data);
    }
}
