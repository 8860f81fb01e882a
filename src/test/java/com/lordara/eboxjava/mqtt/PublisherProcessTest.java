/*
 * Drives ClosePublisherProcess and OpenPublisherProcess directly with mocked Paho clients, then
 * reads back the payloads the v5 line client was given. A SystemConfig with project name "P" is
 * shared by all tests, and each test instance gets one PA_total node on station S/L1. The tests
 * check that a first reading of zero or below comes out unchanged, both as a plain double and as a
 * Nashorn script object. They also check that the open publisher still publishes on the line
 * client when the v3 main client throws.
 */
package com.lordara.eboxjava.mqtt;

import com.lordara.eboxjava.entity.RequestNode;
import com.lordara.eboxjava.entity.Station;
import com.lordara.eboxjava.entity.SystemConfig;

import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.mqttv5.client.MqttClient;
import org.eclipse.paho.mqttv5.common.MqttMessage;
import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;
import org.openjdk.nashorn.api.scripting.NashornScriptEngineFactory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyBoolean;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.atLeast;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;

/**
 * What the open and closed publishers send of a station's PA_total readings. Plain JUnit, the
 * MQTT clients are mocks.
 */
class PublisherProcessTest {

    /**
     * Static and shared by every test; only the project name is set, in the static block below.
     */
    private static final SystemConfig CONFIG = new SystemConfig();

    static {
        CONFIG.setProjectName("P");
    }

    private final RequestNode paTotal = new RequestNode();
    private final Station station = new Station();

    /**
     * JUnit creates a new instance for each test, so paTotal and station are fresh every time.
     */
    PublisherProcessTest() {
        paTotal.setNode("PA_total");
        station.setServerName("S");
        station.setLoopUrl("L1");
    }

    /** Payloads the line client published, in order. */
    private static List<String> published(MqttClient line) throws Exception {
        // The captor collects every MqttMessage passed to publish, in call order.
        ArgumentCaptor<MqttMessage> sent = ArgumentCaptor.forClass(MqttMessage.class);
        // atLeast(0) lets verify pass with no calls at all, so an empty list comes back instead of
        // a verification failure.
        verify(line, atLeast(0)).publish(anyString(), sent.capture());
        return sent.getAllValues().stream().map(m -> new String(m.getPayload())).collect(Collectors.toList());
    }

    @Test
    void aZeroOrNegativeFirstReadingIsNoBaseline() throws Exception {
        MqttClient closedLine = mock(MqttClient.class);
        ClosePublisherProcess closed = new ClosePublisherProcess(CONFIG, closedLine);
        // A first reading of 0.0 is sent before a positive one.
        closed.send(paTotal, station, 0.0);
        closed.send(paTotal, station, 12.5);
        // Both readings come out exactly as given, the 0.0 first reading included.
        assertEquals(List.of("0.0", "12.5"), published(closedLine));

        MqttClient openLine = mock(MqttClient.class);
        // The open publisher takes a v3 main client besides the v5 line client; here the main
        // client is a plain mock that accepts everything.
        OpenPublisherProcess open = new OpenPublisherProcess(mock(org.eclipse.paho.client.mqttv3.MqttClient.class), CONFIG, openLine);
        open.send(paTotal, station, 0.0);
        open.send(paTotal, station, 12.5);
        // a script result: a negative first reading
        Station other = new Station();
        // A second loop, L2, gives the script readings a first reading of their own, apart from
        // L1's.
        other.setServerName("S");
        other.setLoopUrl("L2");
        NashornScriptEngineFactory js = new NashornScriptEngineFactory();
        // eval returns a script object holding PA_total, which send receives in place of a number.
        open.send(paTotal, other, js.getScriptEngine().eval("({PA_total: -1.5})"));
        open.send(paTotal, other, js.getScriptEngine().eval("({PA_total: 7.5})"));
        // All four payloads are listed in send order across both loops, with -1.5 passed on as is.
        assertEquals(List.of("0.0", "12.5", "-1.5", "7.5"), published(openLine));
    }

    @Test
    void openPublisherStillSendsLocallyWhenTheMainBrokerFails() throws Exception {
        org.eclipse.paho.client.mqttv3.MqttClient main = mock(org.eclipse.paho.client.mqttv3.MqttClient.class);
        // The main client's publish throws a not-connected MqttException for any arguments.
        doThrow(new MqttException(MqttException.REASON_CODE_CLIENT_NOT_CONNECTED))
                .when(main).publish(anyString(), any(byte[].class), anyInt(), anyBoolean());
        MqttClient line = mock(MqttClient.class);

        // This overload takes the server name, loop and node as plain strings.
        new OpenPublisherProcess(main, CONFIG, line).send("S", "L1", "Ua", 220.5);

        // The exception from the main client does not stop the local line publish.
        assertEquals(List.of("220.5"), published(line));
    }
}
