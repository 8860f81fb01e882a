/*
 * Runs WsClient and WsClientEndpoint outside Spring by putting a mocked ApplicationContext into
 * ApplicationContextUtil's static holder before each test and restoring the real one afterwards.
 * One test starts the client while nothing listens on its port, then launches the Python WebSocket
 * script and polls until the client's session is open. The other replays an error followed by a
 * close on the endpoint and checks that the client is started exactly once.
 */
package com.lordara.eboxjava.ws;

import com.lordara.eboxjava.entity.SystemConfig;
import com.lordara.eboxjava.service.LogService;
import com.lordara.eboxjava.util.ApplicationContextUtil;

import java.io.IOException;
import java.net.ServerSocket;

import javax.websocket.Session;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mockito.Mockito;
import org.springframework.context.ApplicationContext;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Connecting and reconnecting to the platform's WebSocket (stubs/ws_server.py), without the Spring
 * context: the endpoint reaches its beans through a mocked context.
 */
class WsClientTest {

    private final ApplicationContext context = Mockito.mock(ApplicationContext.class);
    /**
     * Read when the test instance is built, before setUp replaces it, so tearDown can put the real
     * context back.
     */
    private final ApplicationContext springContext = ApplicationContextUtil.getApplicationContext();

    @AfterEach
    void tearDown() {
        // the Spring tests in the same JVM read the static context
        new ApplicationContextUtil().setApplicationContext(springContext);
    }

    @BeforeEach
    void setUp() {
        // An unstubbed Mockito context returns null, so code that fetches LogService through it
        // gets a mock instead.
        Mockito.when(context.getBean(LogService.class)).thenReturn(Mockito.mock(LogService.class));
        new ApplicationContextUtil().setApplicationContext(context);
    }

    @Test
    void aServerDownAtStartIsConnectedOnceItIsUp() throws Exception {
        int port;
        // Port 0 makes the OS pick a free port; the socket is closed at once so nothing listens
        // there when the client first connects, and the script can bind it later.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        SystemConfig config = new SystemConfig();
        config.setProjectName("demo");
        config.setEboxId("ebox-1");
        config.setAreaId(1);
        WsClient client = new WsClient(config);
        client.setPath("ws://127.0.0.1:" + port + "/ws");
        Process server = null;
        try {
            // Starting against a port with no server must not throw; the client is expected to
            // keep retrying.
            assertDoesNotThrow(() -> client.run(null));
            server = new ProcessBuilder("python3", "stubs/ws_server.py", String.valueOf(port))
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(ProcessBuilder.Redirect.DISCARD).start();
            // Polls at most 40 times 250 ms, about ten seconds, for the session to open.
            for (int i = 0; i < 40 && (client.getSession() == null || !client.getSession().isOpen()); i++) {
                Thread.sleep(250);
            }
            assertTrue(client.getSession() != null && client.getSession().isOpen());
        } finally {
            // Stops the client's scheduled tasks so no retry outlives the test.
            client.getScheduledExecutorService().shutdownNow();
            // without a context the endpoint's onClose stops before its reconnect loop
            new ApplicationContextUtil().setApplicationContext(null);
            if (client.getSession() != null) {
                client.getSession().close();
            }
            if (server != null) {
                server.destroy();
            }
        }
    }

    @Test
    void anErrorFollowedByTheCloseReconnectsOnce() throws Exception {
        WsClient client = Mockito.mock(WsClient.class);
        Session session = Mockito.mock(Session.class);
        Mockito.when(session.isOpen()).thenReturn(true);
        // Each start call yields an open session, so one reconnect is enough.
        Mockito.when(client.start()).thenReturn(session);
        Mockito.when(context.getBean(WsClient.class)).thenReturn(client);

        // what the container does when a connection breaks
        WsClientEndpoint endpoint = new WsClientEndpoint();
        endpoint.onError(new IOException("connection reset"));
        endpoint.onClose();
        // An error followed by its close must lead to one start call, not one for each event.
        Mockito.verify(client, Mockito.times(1)).start();
    }
}
