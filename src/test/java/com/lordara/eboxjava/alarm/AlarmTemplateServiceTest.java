/*
 * Checks that a template pull whose answer holds an empty data array leaves every local table
 * untouched. A JDK HttpServer on a free local port answers the template list path. The service is
 * a Mockito spy, and its condition service, device mapper and base URL are set by reflection. The
 * verifications afterwards require that no remove, delete or batch save was called on the service
 * or its mocks.
 */
package com.lordara.eboxjava.alarm;

import com.lordara.eboxjava.mapper.AlarmTemplateDeviceMapper;
import com.lordara.eboxjava.service.AlarmTemplateConditionService;
import com.lordara.eboxjava.service.AlarmTemplateService;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyCollection;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.verify;
import static org.springframework.test.util.ReflectionTestUtils.setField;

/**
 * A pull that gets no templates from the platform (a small HTTP server here, since the stand-in
 * always has some) changes no table; mocked tables, no Spring context.
 */
class AlarmTemplateServiceTest {

    @Test
    void anEmptyPullKeepsTheLocalTemplates() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below to build baseUrl.
        HttpServer platform = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        platform.createContext("/alarm/template/all", ex -> {
            byte[] raw = "{\"code\":200,\"data\":[]}".getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().add("Content-Type", "application/json;charset=UTF-8");
            // The body length is sent with the headers, so the client reads a response of fixed
            // length.
            ex.sendResponseHeaders(200, raw.length);
            ex.getResponseBody().write(raw);
            ex.close();
        });
        platform.start();
        AlarmTemplateConditionService conditionService = mock(AlarmTemplateConditionService.class);
        AlarmTemplateDeviceMapper deviceMapper = mock(AlarmTemplateDeviceMapper.class);
        // A spy runs the real pull logic and still lets the service's own removeByIds and
        // saveOrUpdateBatch calls be verified.
        AlarmTemplateService service = spy(new AlarmTemplateService());
        setField(service, "alarmTemplateConditionService", conditionService);
        setField(service, "alarmTemplateDeviceMapper", deviceMapper);
        setField(service, "baseUrl", "http://127.0.0.1:" + platform.getAddress().getPort());
        try {
            service.pullTemplateAll();
        } finally {
            // The server is stopped even if the pull throws, so the port is freed before any
            // verification fails.
            platform.stop(0);
        }

        verify(service, never()).removeByIds(anyCollection());
        verify(conditionService, never()).remove(any());
        verify(deviceMapper, never()).delete(any());
        verify(service, never()).saveOrUpdateBatch(anyCollection(), anyInt());
    }
}
