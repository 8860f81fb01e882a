/*
 * Checks the Modbus TCP client side in two ways. An EmbeddedChannel feeds ModbusTcpResponseDecoder
 * one full frame together with the start of a second, then the rest of the second, and the decoded
 * responses are read back in order. A loopback ServerSocket plays the device: the client connects,
 * and each accepted connection is closed at once to check that the client connects again every
 * time.
 */
package com.lordara.eboxjava.modbustcp;

import com.lordara.eboxjava.entity.ServerConfig;
import com.lordara.eboxjava.proto.ModbusTcpNettyClient;
import com.lordara.eboxjava.proto.Server;

import io.netty.buffer.Unpooled;
import io.netty.channel.embedded.EmbeddedChannel;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.mockito.Mockito.mock;

class ModbusTcpResponseDecoderTest {

    @Test
    void framesThatArriveTogetherOrInPiecesAreCutByTheMbapLength() {
        EmbeddedChannel channel = new EmbeddedChannel(new ModbusTcpResponseDecoder());
        // MBAP header: transaction id 7, protocol id 0, and length 5, which counts the unit id,
        // function code, byte count and two data bytes. Then come unit 2, function 3, byte count 2
        // and data 0x1234. The second frame's length of 7 covers its four data bytes.
        byte[] first = {0, 7, 0, 0, 0, 5, 2, 3, 2, 0x12, 0x34};
        byte[] second = {0, 8, 0, 0, 0, 7, 2, 4, 4, 0, 1, 0, 2};
        // both holds the first frame and only the first 5 bytes of the second, which stop in the
        // middle of its length field.
        byte[] both = new byte[first.length + 5];
        System.arraycopy(first, 0, both, 0, first.length);
        System.arraycopy(second, 0, both, first.length, 5);
        channel.writeInbound(Unpooled.wrappedBuffer(both));
        ModbusTcpResponse r1 = channel.readInbound();
        // The incomplete second frame produces nothing until the rest of it arrives.
        assertNull(channel.readInbound());
        // The remaining bytes of second, from offset 5 on, complete the frame.
        channel.writeInbound(Unpooled.wrappedBuffer(second, 5, second.length - 5));
        ModbusTcpResponse r2 = channel.readInbound();

        assertEquals(7, r1.getMid());
        assertEquals(2, r1.getStationId());
        assertEquals(3, r1.getFunctionCode());
        // getData holds only the bytes after the byte count, in an array of exactly that length.
        assertArrayEquals(new byte[]{0x12, 0x34}, r1.getData().array());
        assertEquals(8, r2.getMid());
        assertEquals(4, r2.getFunctionCode());
        assertArrayEquals(new byte[]{0, 1, 0, 2}, r2.getData().array());
    }

    @Test
    void theClientConnectsAgainEachTimeTheDeviceDropsTheConnection() throws Exception {
        // Port 0 takes any free port on loopback. The 5000 ms accept timeout turns a client that
        // never comes back into a SocketTimeoutException.
        try (ServerSocket device = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            device.setSoTimeout(5000);
            ServerConfig config = new ServerConfig();
            config.setIp("127.0.0.1");
            config.setServerPort(device.getLocalPort());
            ModbusTcpNettyClient client = new ModbusTcpNettyClient(config, null);
            client.setServer(mock(Server.class));
            try {
                client.connect();
                // accept() times out if the client does not come back after a drop
                for (int i = 0; i < 3; i++) {
                    device.accept().close();
                }
            } finally {
                // Shutting down the client's event loop group stops its reconnecting, so its
                // threads do not outlive the test.
                client.getWork().shutdownGracefully();
            }
        }
    }
}
