/*
 * Runs the camera scan from the Spring context against two loopback cameras and checks what it
 * publishes over MQTT. One camera points at a local HTTP server that answers every request with
 * 200. The other points at a port that was bound and then released, so nothing listens on it. The
 * silent camera is pre-entered in the scan's offline map with an old failure time. An MQTT probe
 * then waits for both OffLine topics. The finally block takes both cameras out of the scan's
 * shared list and stops the server, so later scans in the same context don't see them.
 */
package com.lordara.eboxjava.camera;

import com.lordara.eboxjava.MqttProbe;
import com.lordara.eboxjava.entity.CameraInfo;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The 20 s camera scan: an answering camera is reported online, one silent past the offline timer
 * offline.
 */
@SpringBootTest
class CameraScanTest {

    @Autowired
    private CameraScan cameraScan;

    /**
     * Builds a loopback camera; the id becomes the last segment of the OffLine topic the scan
     * publishes on.
     */
    private static CameraInfo camera(String id, int port) {
        CameraInfo camera = new CameraInfo();
        camera.setCameraId(id);
        camera.setIp("127.0.0.1");
        camera.setNetPort(port);
        return camera;
    }

    @Test
    void answeringCamerasAreOnlineAndSilentOnesGoOfflineAfterTheTimer() throws Exception {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", exchange -> {
            // A length of -1 sends the status with no response body; closing the exchange ends the
            // reply.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        http.start();
        int closedPort;
        // The socket closes when the try block exits, so the port is left with no listener and a
        // connection to it is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        CameraInfo up = camera("test-up", http.getAddress().getPort());
        CameraInfo down = camera("test-down", closedPort);
        // seen failing eleven minutes ago: past the ten-minute offline timer
        cameraScan.getOffLineCamera().put(down.getIp() + down.getNetPort(), System.currentTimeMillis() - 11 * 60 * 1000);
        String topic = "OffLine/demo/camera/";
        try (MqttProbe probe = new MqttProbe(topic + "+")) {
            cameraScan.getCameraInfos().add(up);
            cameraScan.getCameraInfos().add(down);
            // Waits up to 45 s, more than two 20 s scan cycles, for a value on both topics.
            Map<String, String> values = probe.await(45, topic + "test-up", topic + "test-down");
            // getOrDefault with "" makes a missing topic fail the assertion and print the received
            // map, instead of throwing a NullPointerException.
            assertTrue(values.getOrDefault(topic + "test-up", "").contains("\"val\":1.0"), values.toString());
            assertTrue(values.getOrDefault(topic + "test-down", "").contains("\"val\":-1.0"), values.toString());
        } finally {
            cameraScan.getCameraInfos().remove(up);
            cameraScan.getCameraInfos().remove(down);
            http.stop(0);
        }
    }
}
