/*
 * Checks Modbus RTU request encoding and the MessageControl send path. Request bytes are compared
 * with hex strings for single and batch requests, with both settings of the station's reverse
 * flag. control builds a MessageControl with a 100 ms timeout over an RtuTransport whose write
 * records the frame and starts a thread that feeds canned replies into control.data. The two send
 * tests use it to cover a matching reply and replies that match neither the unit nor the function.
 */
package com.lordara.eboxjava.rtu;

import com.lordara.eboxjava.entity.RequestNode;
import com.lordara.eboxjava.entity.Station;
import com.lordara.eboxjava.proto.Response;
import com.lordara.eboxjava.rtu.request.BatchRtuRequest;
import com.lordara.eboxjava.rtu.request.SingleRtuRequest;
import com.lordara.eboxjava.util.ByteUtil;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Modbus RTU frame rules: request bytes and CRC, reply parsing, waiting-room matching and time-out.
 */
class RtuFrameTest {

    private static Station station(int unit, int funcCode, String reverse) {
        Station station = new Station();
        station.setStationId(unit);
        station.setFuncCode(funcCode);
        station.setReverse(reverse);
        return station;
    }

    private static RequestNode node(String startHex, int dataLen) {
        RequestNode node = new RequestNode();
        node.setStartHex(startHex);
        node.setDataLen(dataLen);
        return node;
    }

    @Test
    void requestIsUnitFcAddrLenThenCrcLowByteFirstWhenReversed() {
        // The two expected frames differ only in the order of the two CRC bytes, which follows the
        // reverse string "true" or "false".
        assertArrayEquals(ByteUtil.hexToBytes("01 03 00 00 00 0A C5 CD"),
                new SingleRtuRequest(node("0000", 10), station(1, 3, "true")).getByte());
        assertArrayEquals(ByteUtil.hexToBytes("01 03 00 00 00 0A CD C5"),
                new SingleRtuRequest(node("0000", 10), station(1, 3, "false")).getByte());
        // a batch reads from its first node's address to the end of its last node
        assertArrayEquals(ByteUtil.hexToBytes("01 03 00 10 00 06 C4 0D"),
                new BatchRtuRequest(Arrays.asList(node("0010", 1), node("0014", 2)), station(1, 3, "true")).getByte());
    }

    /**
     * A MessageControl over a fake line that answers every write with the given frames, delivered
     * on another thread the way RtuTransport's reader does (frames nobody waits for are dropped).
     */
    private static MessageControl control(List<byte[]> writes, String... replies) {
        MessageControl control = new MessageControl();
        // 100 ms per attempt; the time-out test below measures against this.
        control.setTimeout(100);
        // The constructor gets nulls and only write is overridden, so nothing here touches a real
        // line.
        RtuTransport line = new RtuTransport(null, null) {
            @Override
            public void write(byte[] data) {
                writes.add(data);
                // Replies come on a new thread, so send can already be waiting when they arrive.
                new Thread(() -> {
                    for (String reply : replies) {
                        byte[] frame = ByteUtil.hexToBytes(reply);
                        try {
                            // A RuntimeException from data is swallowed, so the remaining replies
                            // are still delivered.
                            control.data(frame, frame.length);
                        } catch (RuntimeException dropped) {
                        }
                    }
                }).start();
            }
        };
        // start has to run before send, with a parser built with true and serial waiting-room
        // keys.
        control.start(line, new RtuMessageParser(true), new SerialWaitingRoomKeyFactory());
        return control;
    }

    @Test
    void waitingRoomHandsTheSenderTheReplyOfItsUnitAndFunction() throws Exception {
        List<byte[]> writes = new ArrayList<>();
        MessageControl control = control(writes, "01 03 04 00 01 00 02 2A 32");

        Response response = control.send(new SingleRtuRequest(node("0000", 2), station(1, 3, "false")));

        // A single write shows the reply matched on the first try.
        assertEquals(1, writes.size());
        ByteBuf data = response.getData();
        // The data holds only the four register bytes, read here as 0x0001 and 0x0002.
        assertEquals(1, data.readShort());
        assertEquals(2, data.readShort());
    }

    @Test
    void repliesOfAnotherUnitOrFunctionDoNotMatchAndTheSenderTimesOutAfterTheRetries() throws Exception {
        List<byte[]> writes = new ArrayList<>();
        // One reply is from unit 2 with function 3 and one from unit 1 with function 4; neither
        // matches unit 1 with function 3.
        MessageControl control = control(writes, "02 03 02 00 09 3C 42", "01 04 02 00 09 79 36");
        long start = System.currentTimeMillis();

        Response response = control.send(new SingleRtuRequest(node("0000", 1), station(1, 3, "false")));

        // send returns null rather than throwing once every attempt has timed out.
        assertNull(response);
        assertEquals(3, writes.size());
        // Three writes at 100 ms each take at least 300 ms.
        assertTrue(System.currentTimeMillis() - start >= 300);
    }
}
