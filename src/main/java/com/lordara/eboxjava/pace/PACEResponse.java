/*
 * Parses one PACE frame from a Netty buffer in the constructor. It records ADR+CID1 as mid,
 * decodes the INFO hex into bytes, and decides whether the frame is normal. Normal means RTN is
 * "00", LENGTH's low 12 bits equal INFO's character count, and the trailing checksum matches
 * CheckSumComputer run over the body. When the buffer holds no complete frame, normal stays false
 * and mid stays null, so callers must check isNormal before using mid or getData.
 */
package com.lordara.eboxjava.pace;

import com.lordara.eboxjava.proto.Response;
import com.lordara.eboxjava.util.ByteUtil;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * PACE 响应帧: 0x7E, 之后为 ASCII 十六进制的 VER(2) ADR(2) CID1(2) RTN(2) LENGTH(4) INFO(LENID 个字符) CHKSUM(4), 0x0D 结尾
 */
public class PACEResponse implements Response {
    private static final Logger log = LoggerFactory.getLogger(PACEResponse.class);
    private boolean normal;
    private String mid;
    private byte[] info = new byte[0];

    /**
     * 从缓冲区读出一帧; 帧尚不完整时不消费, 等待后续数据
     */
    public PACEResponse(ByteBuf in) {
        // Absolute index of the start byte within the readable bytes, or -1 if there is none.
        int soi = in.indexOf(in.readerIndex(), in.writerIndex(), (byte) 0x7E);
        if (soi < 0) {
            // 没有起始符, 丢弃
            in.skipBytes(in.readableBytes());
            return;
        }
        // The end marker is searched for only after the start byte, so a 0x0D before it is
        // ignored.
        int eoi = in.indexOf(soi, in.writerIndex(), (byte) 0x0D);
        if (eoi < 0) {
            // Skips any garbage before the start byte but keeps the partial frame for the next
            // call.
            in.readerIndex(soi);
            return;
        }
        // The frame text excludes both the 0x7E and the 0x0D markers.
        String frame = in.toString(soi + 1, eoi - soi - 1, StandardCharsets.US_ASCII);
        // The frame is consumed before parsing, so a malformed frame is dropped rather than
        // re-read.
        in.readerIndex(eoi + 1);
        try {
            // Removes the 4-character checksum, leaving VER ADR CID1 RTN LENGTH INFO.
            String body = frame.substring(0, frame.length() - 4);
            // INFO starts at character 12, after 2+2+2+2+4 characters of header.
            String infoHex = body.substring(12);
            CheckSumComputer checkSumComputer = new CheckSumComputer();
            for (char c : body.toCharArray()) {
                checkSumComputer.add(c);
            }
            // Characters 2-5 are ADR and CID1.
            mid = body.substring(2, 6);
            info = ByteUtil.hexToBytes(infoHex);
            // The high nibble of LENGTH is masked off. For example, "E00A" & 0x0FFF gives 10, so
            // INFO must be exactly 10 characters long.
            normal = "00".equals(body.substring(6, 8))
                    && (Integer.parseInt(body.substring(8, 12), 16) & 0x0FFF) == infoHex.length()
                    && Integer.parseInt(frame.substring(body.length()), 16) == Integer.parseInt(checkSumComputer.get(), 16);
        } catch (RuntimeException e) {
            // A frame too short for the substrings, or with non-hex text, ends up here and is not
            // normal. info stays empty if the hex decoding was what failed.
            normal = false;
        }
        if (!normal) {
            log.warn("PACE 响应异常: {}", frame);
        }
    }

    public boolean isNormal() {
        return normal;
    }

    /**
     * ADR + CID1
     */
    public String getMid() {
        return mid;
    }

    /**
     * INFO 由 ASCII 十六进制还原成的字节
     */
    @Override
    public ByteBuf getData() {
        // Returns a fresh copy on each call, so callers cannot change info.
        return Unpooled.copiedBuffer(info);
    }
}
