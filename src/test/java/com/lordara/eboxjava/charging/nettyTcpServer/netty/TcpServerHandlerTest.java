/*
 * Drives the pile protocol handler through the server's real pipeline on an EmbeddedChannel, with
 * no network. Mocks for MQTT, MQ and storage are injected into the handler by reflection, and then
 * NettyTcpServer.initPipeline installs the decoders and the handler. frame() builds a pile frame
 * with its length field, serial, function code and CRC. reply() and out() write it inbound and
 * collect the bytes written back. assertFrame checks that each reply has the same layout. Decoded
 * fields are checked by verifying calls on the PublisherProcess mock, with topic "charging" and
 * the serial.
 */
package com.lordara.eboxjava.charging.nettyTcpServer.netty;

import com.lordara.eboxjava.charging.nettyTcpServer.modbusUtil.ByteUtil;
import com.lordara.eboxjava.charging.nettyTcpServer.modbusUtil.CRCUtil;
import com.lordara.eboxjava.entity.DataType;
import com.lordara.eboxjava.entity.RequestNode;
import com.lordara.eboxjava.influx.MessageSaveProcess;
import com.lordara.eboxjava.modbus.MqPublisher;
import com.lordara.eboxjava.mqtt.PublisherProcess;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;
import io.netty.channel.embedded.EmbeddedChannel;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.test.util.ReflectionTestUtils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;

/**
 * The pile frames through the server's own pipeline (NettyTcpServer.initPipeline): frame cutting,
 * field decoding (INT, HEX, ASCII, BCD) and the bytes, length field and CRC of each reply.
 */
class TcpServerHandlerTest {
    /**
     * Twenty ASCII bytes, written at offsets 9 to 28 of every frame and checked there in each
     * reply.
     */
    static final String SERIAL = "561510014250N8G00308";

    /**
     * JUnit creates a new instance for each test, so every test gets a fresh handler, mock and
     * channel.
     */
    TcpServerHandler handler = new TcpServerHandler();
    PublisherProcess mqtt = mock(PublisherProcess.class);
    EmbeddedChannel channel = new EmbeddedChannel();

    @BeforeEach
    void setUp() {
        // The collaborators are private fields with no setters, so they are set by reflection
        // before the pipeline is installed.
        ReflectionTestUtils.setField(handler, "publisherProcess", mqtt);
        ReflectionTestUtils.setField(handler, "mqPublisher", mock(MqPublisher.class));
        ReflectionTestUtils.setField(handler, "messageSaveProcess", mock(MessageSaveProcess.class));
        NettyTcpServer.initPipeline(channel.pipeline(), handler);
    }

    /** Pile frame: header with time mark (34 bytes), information, CRC (low byte first), 0x68. */
    static byte[] frame(int func, byte[] info) {
        // Layout: 4B 48 at 0-1, length at 2-3, five fixed bytes at 4-8, serial at 9-28, then five
        // bytes with the function code at 30. Information starts at 34. The length counts 34 +
        // info + 2 CRC + 1 end byte, so a 3-byte heartbeat gives 40.
        byte[] head = ByteUtil.mergeArrayBytes(new byte[]{0x4B, 0x48}, ByteUtil.intTo2Byte(34 + info.length + 3),
                new byte[]{0x01, (byte) 0x97, 0x00, 0x07, 0x05}, SERIAL.getBytes(StandardCharsets.US_ASCII),
                new byte[]{0x00, (byte) func, 0x00, 0x01, 0x00}, info);
        // The CRC is computed over the header and the information together, then the 0x68 end byte
        // is appended.
        return ByteUtil.mergeArrayBytes(head, CRCUtil.getCRCBytes(head), new byte[]{0x68});
    }

    static byte[] hex(String s) {
        // Packs each pair of hex digits into one byte; the spaces only separate the fields for
        // reading.
        return ByteUtil.str2BcdBytes(s.replace(" ", ""));
    }

    byte[] reply(byte[] in) {
        // An EmbeddedChannel runs the pipeline on the calling thread, so any reply is already
        // queued outbound when out() reads it.
        channel.writeInbound(Unpooled.wrappedBuffer(in));
        return out();
    }

    byte[] out() {
        ByteBuf buf = channel.readOutbound();
        // Null means the handler wrote nothing, which the partial-frame check relies on.
        if (buf == null) {
            return null;
        }
        byte[] bytes = ByteBufUtil.getBytes(buf);
        // readOutbound hands over the buffer, so it is released once its bytes have been copied.
        buf.release();
        return bytes;
    }

    /** The length field counts the whole frame; the CRC covers all before it, low byte first. */
    static void assertFrame(byte[] f, int func) {
        assertEquals(f.length, ByteUtil.bytes2Hex2Integer(ByteUtil.subBytes(f, 2, 4)), "length field");
        // The function code and the serial both lie before byte 33, so these offsets hold for
        // replies with or without the time-mark byte.
        assertEquals(func, f[30] & 0xFF);
        assertArrayEquals(CRCUtil.getCRCBytes(ByteUtil.subBytes(f, 0, f.length - 3)), ByteUtil.subBytes(f, f.length - 3, f.length - 1));
        assertEquals(0x68, f[f.length - 1]);
        assertEquals(SERIAL, new String(f, 9, 20, StandardCharsets.US_ASCII));
    }

    @Test
    void framesAreCutByTheirLengthFieldAndHeartbeatsAnswered() {
        // Three information bytes make a 40-byte frame.
        byte[] beat = frame(0x02, new byte[]{0x01, 0x00, 0x00});
        // Two whole frames plus the first 10 bytes of a third arrive in one buffer, so the decoder
        // has to cut by the length field and keep the remainder.
        byte[] twoAndAHalf = ByteUtil.mergeArrayBytes(beat, beat, Arrays.copyOf(beat, 10));
        channel.writeInbound(Unpooled.wrappedBuffer(twoAndAHalf));
        byte[] r = out();
        assertFrame(r, 0x82);
        // 34 header bytes, 1 result byte and 3 trailing bytes make 38.
        assertEquals(38, r.length);
        // Bytes 4 to 29 of the reply echo the request's, serial included.
        assertArrayEquals(ByteUtil.subBytes(beat, 4, 30), ByteUtil.subBytes(r, 4, 30));
        assertEquals(0x01, r[34]);
        assertFrame(out(), 0x82);
        // The 10-byte fragment is held back with no reply until the rest of its frame arrives.
        assertNull(out());
        // The remaining 30 bytes complete the held frame, and only then is it answered.
        channel.writeInbound(Unpooled.wrappedBuffer(Arrays.copyOfRange(beat, 10, beat.length)));
        assertFrame(out(), 0x82);
    }

    @Test
    void loginIsAnsweredWithTheTimeInBcd() throws Exception {
        // The login information is one byte followed by a version string zero-padded to 20 bytes,
        // 21 bytes in all.
        byte[] info = ByteUtil.mergeArrayBytes(new byte[]{0x01}, Arrays.copyOf("PILE-FW-1.0".getBytes(), 20));
        byte[] r = reply(frame(0x01, info));
        assertFrame(r, 0x81);
        // 34 + 1 result + 7 BCD time bytes + 3 = 45. The time sits at 35-41 and is read back as
        // the digits yyyyMMddHHmmss.
        assertEquals(45, r.length);
        assertEquals(0x01, r[34]);
        Date t = new SimpleDateFormat("yyyyMMddHHmmss").parse(ByteUtil.bytes2Hex(ByteUtil.subBytes(r, 35, 42)));
        assertTrue(Math.abs(t.getTime() - System.currentTimeMillis()) < 60_000);
    }

    @Test
    void realTimeUploadDecodesEachUnitKindAndIsAnswered() {
        // Two leading bytes, the second equal to the four units here, then units made of a 2-byte
        // id, a 1-byte length and a value. 0x0001E240 decodes to 123456, 0102 stays as hex text,
        // the ASCII value drops its trailing zeros to "GUN01", and the BCD value keeps its digits.
        byte[] info = hex("01 04  1003 04 0001E240  1002 02 0102  1030 08 47554E3031000000  1035 07 20240131120000");
        byte[] r = reply(frame(0x13, info));
        verify(mqtt).send("charging", SERIAL, "1003", 123456);
        verify(mqtt).send("charging", SERIAL, "1002", "0102");
        verify(mqtt).send("charging", SERIAL, "1030", "GUN01");
        verify(mqtt).send("charging", SERIAL, "1035", "20240131120000");
        assertFrame(r, 0x93);
        // The reply's information echoes the two leading bytes.
        assertArrayEquals(new byte[]{0x01, 0x04}, ByteUtil.subBytes(r, 34, 36));
    }

    @Test
    void readAnswerUnitsArePublished() {
        // 0x0898 decodes to 2200 and 0x00003039 to 12345.
        reply(frame(0x83, hex("01 03  0012 02 0898  0020 04 00003039  1035 07 20240131120000")));
        verify(mqtt).send("charging", SERIAL, "0012", 2200);
        verify(mqtt).send("charging", SERIAL, "0020", 12345);
        verify(mqtt).send("charging", SERIAL, "1035", "20240131120000");
    }

    @Test
    void unitListsEndingInAPartialUnitAreDecodedAndTheLoopEnds() {
        // the upload ends with its 2-byte end mark, the read answer with an odd byte
        byte[] r = assertTimeoutPreemptively(Duration.ofSeconds(5), () -> reply(frame(0x13, hex("01 01  1003 04 0001E240  1A1A"))));
        assertFrame(r, 0x93);
        assertTimeoutPreemptively(Duration.ofSeconds(5), () -> reply(frame(0x83, hex("01 01  0012 02 0898  1A"))));
        verify(mqtt).send("charging", SERIAL, "1003", 123456);
        verify(mqtt).send("charging", SERIAL, "0012", 2200);
    }

    @Test
    void historyRecordDecodesByTheNodeTableAndIsAnswered() {
        // Replaces the handler's node table. Fields are read in list order with these lengths:
        // 1+1+1+20+4+7 = 34 bytes, which is exactly the information below.
        ReflectionTestUtils.setField(handler, "historyChargingRequestNodes", Arrays.asList(
                node("chargingType", 1, DataType.INT), node("gunNo", 1, DataType.INT), node("cardType", 1, DataType.INT),
                node("cardNumber", 20, DataType.ASCII), node("chargingNumber", 4, DataType.INT),
                node("startTime", 7, DataType.BCD)));
        byte[] card = Arrays.copyOf("6217000012345678".getBytes(), 20);
        // Charging type 1, gun 1, card type 2, a 20-byte card, 0x000003E9 (1001) and a BCD start
        // time.
        byte[] info = ByteUtil.mergeArrayBytes(new byte[]{0x01, 0x01, 0x02}, card, hex("000003E9 20240131080000"));
        byte[] r = reply(frame(0x0E, info));
        // The card is published without its zero padding.
        verify(mqtt).send("charging", SERIAL, "cardNumber", "6217000012345678");
        verify(mqtt).send("charging", SERIAL, "chargingNumber", 1001);
        verify(mqtt).send("charging", SERIAL, "startTime", "20240131080000");
        assertFrame(r, 0x8E);
        // result 01, card (20), charging number (4), charging type (1)
        assertEquals(0x01, r[34]);
        // The reply carries the card at 35-54, the charging number at 55-58 and the charging type
        // at 59.
        assertArrayEquals(card, ByteUtil.subBytes(r, 35, 55));
        assertEquals(1001, ByteUtil.bytes2Hex2Integer(ByteUtil.subBytes(r, 55, 59)));
        assertEquals(0x01, r[59]);
    }

    static RequestNode node(String name, int len, DataType type) {
        RequestNode n = new RequestNode();
        n.setNode(name);
        n.setDataLen(len);
        n.setType(type);
        return n;
    }

    @Test
    void startStopNoticeIsAnsweredWithoutTimeMarkFromThePatchedCopy() {
        // Information of 1 + 20 + 4 + 1 = 26 bytes, which gives a 63-byte frame. The reply is 33 +
        // 25 + 3 = 61 bytes.
        byte[] info = ByteUtil.mergeArrayBytes("1".getBytes(), Arrays.copyOf("55555555555555555555".getBytes(), 20), hex("0000000A 01"));
        byte[] in = frame(0x0B, info);
        byte[] r = reply(in);
        assertEquals(61, r.length);
        assertFrame(r, 0x8B);
        // header without the time mark, then the information without its last byte
        assertArrayEquals(ByteUtil.subBytes(in, 4, 30), ByteUtil.subBytes(r, 4, 30));
        assertArrayEquals(ByteUtil.subBytes(info, 0, 25), ByteUtil.subBytes(r, 33, 58));
    }

    @Test
    void controlGoesToTheLoggedInPileUntilItsChannelCloses() {
        // No pile has logged in on this channel yet, so there is nowhere to send the command.
        assertFalse(control());
        // A login with 21 zero bytes registers the channel under the frame's serial; the login
        // reply is read and discarded.
        reply(frame(0x01, new byte[21]));
        assertTrue(control());
        byte[] cmd = out();
        assertFrame(cmd, 0x0A);
        // 33 header bytes + 38 information bytes + 3 = 74.
        assertEquals(74, cmd.length);
        // gun, control, aux power, strategy (no time mark: information starts at 33)
        assertArrayEquals(new byte[]{1, 2, 0, 2}, ByteUtil.subBytes(cmd, 33, 37));
        assertEquals("55555555555555555555", new String(cmd, 41, 20, StandardCharsets.US_ASCII));
        // The amount of 200 is sent as 20000, scaled by 100 into four bytes.
        assertEquals(20000, ByteUtil.bytes2Hex2Integer(ByteUtil.subBytes(cmd, 65, 69)));
        // Closing the channel unregisters the pile, so the next command finds no target.
        channel.close();
        assertFalse(control());
    }

    boolean control() {
        return handler.chargingControl(2, 0, 2, 0, "55555555555555555555", new BigDecimal(200), SERIAL, 1);
    }
}
