/*
 * Starts TcpListener and TcpSingleRequestListener on scripted input streams and checks, through a
 * mocked DataResolve, which Request each pushed frame is handed to and with what data. listen
 * wires a listener to a mocked Transmitter that returns the DataResolve mock, gives it the request
 * list and a mocked Server, and starts it. The listener is kept in a field so the AfterEach method
 * stops it. Listeners read on their own thread, so every check uses Mockito's timeout
 * verification. stream turns byte arrays and exceptions into an InputStream whose successive
 * read(byte[]) calls return or throw them in order.
 */
package com.lordara.eboxjava.passivetcp;

import com.lordara.eboxjava.entity.DataType;
import com.lordara.eboxjava.entity.RequestNode;
import com.lordara.eboxjava.entity.Station;
import com.lordara.eboxjava.modbus.DataResolve;
import com.lordara.eboxjava.modbus.Transmitter;
import com.lordara.eboxjava.passivetcp.listener.TcpListener;
import com.lordara.eboxjava.passivetcp.listener.TcpSingleRequestListener;
import com.lordara.eboxjava.passivetcp.request.SinglePassiveTcpRequest;
import com.lordara.eboxjava.proto.PassiveListener;
import com.lordara.eboxjava.proto.Request;
import com.lordara.eboxjava.proto.Response;
import com.lordara.eboxjava.proto.Server;

import io.netty.buffer.ByteBufUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.SocketTimeoutException;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.timeout;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

/**
 * Passive devices push frames laid out like an RTU answer: unit(1) function(1) count(1) data CRC(2).
 * A frame goes to the request of the station with the same unit id and function code (TcpListener),
 * or to the first request whatever it carries (TcpSingleRequestListener).
 */
class PassiveFrameTest {
    /** The frame stubs/passive_device.json pushes for unit 5: registers 2304 1234 1 57920 16844 0. */
    static final byte[] UNIT5 = {5, 3, 12, 0x09, 0x00, 0x04, (byte) 0xD2, 0x00, 0x01, (byte) 0xE2, 0x40, 0x41, (byte) 0xCC, 0, 0, (byte) 0x9C, (byte) 0x91};
    /**
     * Unit 7, function 3, byte count 2, two data bytes, then two zero CRC bytes.
     */
    static final byte[] UNIT7 = {7, 3, 2, 0x00, 0x2A, 0, 0};

    /**
     * Only the unit id and function code are set, which are what TcpListener matches frames on.
     */
    static Station station(int unit, int fc) {
        Station s = new Station();
        s.setStationId(unit);
        s.setFuncCode(fc);
        return s;
    }

    /**
     * Start address and register count are set, and the type is always SHORT.
     */
    static RequestNode node(String start, int len) {
        RequestNode n = new RequestNode();
        n.setStartHex(start);
        n.setDataLen(len);
        n.setType(DataType.SHORT);
        return n;
    }

    @Test
    void eachFrameGoesToTheStationWithItsUnitAndFunctionAndReadTimeoutsAreQuiet() throws Exception {
        // r7fc4 shares unit 7 with r7 but has function 4, so UNIT7 (function 3) has to be matched
        // on both fields to reach r7.
        Request r5 = new SinglePassiveTcpRequest(node("0000", 1), station(5, 3));
        Request r7 = new SinglePassiveTcpRequest(node("0000", 1), station(7, 3));
        Request r7fc4 = new SinglePassiveTcpRequest(node("0000", 1), station(7, 4));
        // System.err is redirected so the end of the test can check that the read timeout printed
        // nothing; the finally block restores it even when a verify fails.
        PrintStream err = System.err;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setErr(new PrintStream(printed, true));
        try {
            // The first read throws a SocketTimeoutException, then UNIT7 and UNIT5 follow, then
            // end of stream. The listener has to survive the timeout to reach the frames.
            DataResolve resolve = listen(new TcpListener(stream(new SocketTimeoutException("Read timed out"), UNIT7, UNIT5)),
                    Arrays.asList(r7, r5, r7fc4));
            ArgumentCaptor<Future<Response>> futures = captor();
            verify(resolve, timeout(2000)).add(futures.capture(), eq(r7), any());
            verify(resolve, timeout(2000)).add(any(), eq(r5), any());
            // The r7 response data is just the two bytes after the count byte, without header or
            // CRC.
            assertArrayEquals(new byte[]{0x00, 0x2A}, ByteBufUtil.getBytes(futures.getValue().get().getData()));
        } finally {
            System.setErr(err);
        }
        // Checked after System.err is restored, so a failure message is printed normally.
        assertEquals("", printed.toString());
    }

    @Test
    void singleRequestListenerHandsEveryFrameToTheFirstRequest() {
        Request first = new SinglePassiveTcpRequest(node("0000", 1), station(6, 4));
        Request second = new SinglePassiveTcpRequest(node("0000", 1), station(7, 3));
        // UNIT7 carries unit 7 and function 3, yet it goes to first (unit 6, function 4).
        DataResolve resolve = listen(new TcpSingleRequestListener(stream(UNIT7)), Arrays.asList(first, second));
        verify(resolve, timeout(2000)).add(any(), eq(first), any());
    }

    @Test
    void framesThatReadsJoinOrSplitAreCutByTheirByteCount() throws Exception {
        // one read: UNIT7 and the first 4 bytes of UNIT5; the next: the rest of UNIT5
        byte[] joined = Arrays.copyOf(UNIT7, UNIT7.length + 4);
        // joined is UNIT7's 7 bytes plus UNIT5's first 4 (5, 3, 12, 0x09), 11 bytes in all; rest
        // holds UNIT5's remaining 13 bytes.
        System.arraycopy(UNIT5, 0, joined, UNIT7.length, 4);
        byte[] rest = Arrays.copyOfRange(UNIT5, 4, UNIT5.length);
        // UNIT5's 12 data bytes, as given by its count byte, with the 3-byte header and 2-byte CRC
        // left out.
        byte[] registers = Arrays.copyOfRange(UNIT5, 3, 15);
        Request r5 = new SinglePassiveTcpRequest(node("0000", 1), station(5, 3));
        Request r7 = new SinglePassiveTcpRequest(node("0000", 1), station(7, 3));
        DataResolve resolve = listen(new TcpListener(stream(joined, rest)), Arrays.asList(r7, r5));
        ArgumentCaptor<Future<Response>> futures = captor();
        verify(resolve, timeout(2000)).add(any(), eq(r7), any());
        verify(resolve, timeout(2000)).add(futures.capture(), eq(r5), any());
        // UNIT5's data has to be reassembled across the two reads.
        assertArrayEquals(registers, ByteBufUtil.getBytes(futures.getValue().get().getData()));

        // The same two reads through the single-request listener: both frames go to r7.
        resolve = listen(new TcpSingleRequestListener(stream(joined, rest)), Arrays.asList(r7));
        futures = captor();
        // times(2) under timeout waits for both calls, and index 1 is the call carrying UNIT5.
        verify(resolve, timeout(2000).times(2)).add(futures.capture(), eq(r7), any());
        assertArrayEquals(registers, ByteBufUtil.getBytes(futures.getAllValues().get(1).get().getData()));
    }

    @Test
    void aBrokenConnectionEndsTheListenerInsteadOfSpinning() throws Exception {
        AtomicInteger reads = new AtomicInteger();
        // Every read throws and is counted; InputStream.read(byte[]) reaches read(), so each
        // read(byte[]) attempt adds exactly one.
        InputStream reset = new InputStream() {
            @Override
            public int read() throws IOException {
                reads.incrementAndGet();
                throw new IOException("Connection reset");
            }
        };
        PrintStream err = System.err;
        System.setErr(new PrintStream(new ByteArrayOutputStream(), true));
        try {
            listen(new TcpListener(reset), Arrays.asList());
            // 300 ms gives a looping listener time for more reads; the count stays at 1 only if
            // the listener ends on the first IOException.
            Thread.sleep(300);
            listener.stop();
        } finally {
            System.setErr(err);
        }
        assertEquals(1, reads.get());
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    static ArgumentCaptor<Future<Response>> captor() {
        // A class literal cannot carry the generic type, so the captor is cast through the raw
        // type.
        return (ArgumentCaptor) ArgumentCaptor.forClass(Future.class);
    }

    /**
     * Set by listen and stopped after each test; it stays null when a test never calls listen.
     */
    PassiveListener listener;

    @AfterEach
    void stop() {
        if (listener != null) {
            listener.stop();
        }
    }

    DataResolve listen(PassiveListener listener, List<Request> requests) {
        this.listener = listener;
        DataResolve resolve = mock(DataResolve.class);
        Transmitter transmitter = mock(Transmitter.class);
        when(transmitter.getDataResolve()).thenReturn(resolve);
        listener.setTransmitter(transmitter);
        listener.setRequest(requests);
        listener.setServer(mock(Server.class));
        // The listener begins reading its stream on start, so everything it needs is set before
        // this call.
        listener.start("passive-test");
        return resolve;
    }

    /** Gives each item to one read: a frame is returned, an exception thrown; then end of stream. */
    static InputStream stream(Object... items) {
        // The queue is shared by all reads, and items are taken in the order given.
        Deque<Object> queue = new ArrayDeque<>(Arrays.asList(items));
        return new InputStream() {
            @Override
            public int read() {
                // Single-byte reads are not supported, so a listener has to use read(byte[]).
                throw new UnsupportedOperationException();
            }

            @Override
            public int read(byte[] b) throws IOException {
                Object next = queue.poll();
                // IOException items are thrown, not returned; SocketTimeoutException is one of
                // them.
                if (next instanceof IOException) {
                    throw (IOException) next;
                }
                // Once the queue is empty, every read reports end of stream.
                if (next == null) {
                    return -1;
                }
                byte[] bytes = (byte[]) next;
                // The whole item is copied without a length check, so b must be at least as long
                // as the item; the item's length is returned.
                System.arraycopy(bytes, 0, b, 0, bytes.length);
                return bytes.length;
            }
        };
    }
}
