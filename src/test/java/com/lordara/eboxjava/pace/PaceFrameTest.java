/*
 * Runs the PACE outbound encoder and ResponseDecoder in Netty EmbeddedChannels, where writes and
 * reads happen synchronously on the test thread. The first test compares encoded request frames
 * with expected ASCII strings and checks that an unsupported CID2 is refused. The second feeds a
 * reply in two pieces and passes the decoded PACEResponse, together with the request's node list,
 * through DataService.resolve. The third puts several bad frames ahead of a good one in a single
 * buffer.
 */
package com.lordara.eboxjava.pace;

import com.lordara.eboxjava.entity.DataType;
import com.lordara.eboxjava.entity.RequestNode;
import com.lordara.eboxjava.entity.Station;
import com.lordara.eboxjava.service.DataService;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.embedded.EmbeddedChannel;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * PACE frame rules: the request frame with its LENGTH and CHKSUM, reply decoding and abnormal replies.
 */
class PaceFrameTest {

    /** ADR 01, RTN 00, INFO = DATAFLAG 00, 08A2 (2210), FF6A (-150), 41CC0000 (25.5f). */
    private static final String REPLY = "~25014600D0120008A2FF6A41CC0000F9AE\r";

    /**
     * copiedBuffer gives each write its own buffer holding the ASCII bytes of the text.
     */
    private static ByteBuf ascii(String text) {
        return Unpooled.copiedBuffer(text, StandardCharsets.US_ASCII);
    }

    /**
     * Builds a node from its name, data type and coefficient; resolve multiplies the raw value by
     * the coefficient.
     */
    private static RequestNode node(String name, DataType type, double coefficient) {
        RequestNode node = new RequestNode();
        node.setNode(name);
        node.setType(type);
        node.setCoefficient(coefficient);
        return node;
    }

    @Test
    void requestFrameIsOneByteAsciiHexBetweenSoiAndEoi() {
        EmbeddedChannel channel = new EmbeddedChannel(new ModbusMsgToPACEMsgOutboundHandler());
        PACERequest first = new PACERequest();
        first.setStationId("01");
        first.setFunctionCode("42");
        PACERequest second = new PACERequest();
        second.setStationId("1F");
        second.setFunctionCode("44");

        // Both requests go through one write, and readOutbound returns their frames in that order.
        channel.writeOutbound(first, second);

        assertEquals("~25014642E00201FD30\r", ((ByteBuf) channel.readOutbound()).toString(StandardCharsets.US_ASCII));
        assertEquals("~251F4644E0021FFD02\r", ((ByteBuf) channel.readOutbound()).toString(StandardCharsets.US_ASCII));
        // LENGTH is known for CID2 42 and 44 only
        PACERequest other = new PACERequest();
        other.setStationId("01");
        other.setFunctionCode("43");
        // The exception for CID2 43 reaches the caller of writeOutbound.
        assertThrows(RuntimeException.class, () -> channel.writeOutbound(other));
    }

    @Test
    void replyInPiecesDecodesToTheStationNodesAfterDataflag() {
        EmbeddedChannel channel = new EmbeddedChannel(new ResponseDecoder());
        // Junk ("xx") before SOI, followed by only the first ten characters of the frame: the
        // decoder must emit nothing until the rest arrives.
        channel.writeInbound(ascii("xx" + REPLY.substring(0, 10)));
        assertNull(channel.readInbound());
        channel.writeInbound(ascii(REPLY.substring(10)));
        PACEResponse response = channel.readInbound();
        assertEquals("0146", response.getMid());

        Station station = new Station();
        station.setFuncCode(0x42);
        PACERequest request = new PACERequest();
        request.setStation(station);
        request.setNodeList(Arrays.asList(node("Ub", DataType.U_SHORT, 0.1), node("Ia", DataType.SHORT, 0.01),
                node("T", DataType.FLOAT, 1)));
        // The reply is wrapped in an already completed future, and the third argument is null. Per
        // the REPLY comment, Ub = 2210 × 0.1 = 221.0 read unsigned, Ia = -150 × 0.01 = -1.5 read
        // signed, and T = 25.5f × 1.
        Map<String, Object> values = new DataService().resolve(CompletableFuture.completedFuture(response), request, null);

        assertEquals(221.0, (Double) values.get("Ub"), 1e-9);
        assertEquals(-1.5, (Double) values.get("Ia"), 1e-9);
        assertEquals(25.5, (Double) values.get("T"), 1e-9);
    }

    @Test
    void abnormalOrCorruptRepliesAreDroppedAndTheNextFrameStillDecodes() {
        EmbeddedChannel channel = new EmbeddedChannel(new ResponseDecoder());
        // A frame whose RTN is 06 rather than 00.
        String rtn06 = "~250146060000FDA8\r";
        String badChecksum = REPLY.replace("F9AE", "F9AF");
        // LENID 0x014 with a matching LCHKSUM and CHKSUM, but INFO has 0x012 characters
        String badLength = REPLY.replace("D012", "B014");

        // All four frames arrive in one buffer. The decoder has to drop each of the three bad ones
        // and still find the REPLY that follows.
        channel.writeInbound(ascii(rtn06 + badChecksum + badLength + REPLY));

        PACEResponse response = channel.readInbound();
        assertTrue(response.isNormal());
        // Only the last, intact frame yields a response.
        assertNull(channel.readInbound());
    }
}
