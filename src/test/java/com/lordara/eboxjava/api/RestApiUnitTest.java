/*
 * Unit tests that build each piece by hand, with no Spring context: a server controller with a
 * mocked service, and the data source aspect driven by mocked join points. They also cover the
 * fill handler on a bare entity and the SSE controller in a standalone MockMvc. The call helper
 * makes a join point whose signature reports a given declaring type and whose proceed runs a given
 * body. That lets nested around calls be simulated on one thread.
 */
package com.lordara.eboxjava.api;

import com.baomidou.mybatisplus.core.MybatisConfiguration;
import com.baomidou.mybatisplus.core.metadata.TableInfoHelper;
import com.lordara.eboxjava.config.DataSourcesConfig;
import com.lordara.eboxjava.config.DataSourcesType;
import com.lordara.eboxjava.entity.Area;
import com.lordara.eboxjava.entity.ServerConfig;
import com.lordara.eboxjava.mapper.ModbusNodeMapper;
import com.lordara.eboxjava.service.ServerService;
import com.lordara.eboxjava.sse.controller.SseController;
import com.lordara.eboxjava.sse.message.SSEUtils;
import com.lordara.eboxjava.util.Response;

import java.time.Duration;
import java.util.Collections;
import java.util.Date;

import org.apache.ibatis.builder.MapperBuilderAssistant;
import org.apache.ibatis.reflection.SystemMetaObject;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.Signature;
import org.junit.jupiter.api.Test;
import org.mockito.stubbing.Answer;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.MvcResult;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;
import static org.springframework.test.util.ReflectionTestUtils.setField;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

/**
 * REST API pieces that need no Spring context: the server probe, the data source key, the update
 * fill and the SSE topics.
 */
class RestApiUnitTest {

    @Test
    void serverListAnswersWhenAProbeCannotStart() {
        ServerConfig config = new ServerConfig();
        config.setIp("127.0.0.1");
        config.setServerPort(70000); // out of range: the probe fails before it connects
        ServerService serverService = mock(ServerService.class);
        when(serverService.enableList()).thenReturn(Collections.singletonList(config));
        ServerController controller = new ServerController(null);
        setField(controller, "serverService", serverService);

        // The preemptive timeout fails the test if list blocks for 10 seconds on the probe. The
        // list must still answer 200 when the probe fails.
        Response<?> response = assertTimeoutPreemptively(Duration.ofSeconds(10), controller::list);
        assertEquals(200, response.getCode());
    }

    /**
     * Builds a mocked join point. getSignature().getDeclaringType() returns declaringType, and
     * proceed() runs body, which can read the current data source or nest another around call.
     */
    private static ProceedingJoinPoint call(Class<?> declaringType, Answer<Object> body) throws Throwable {
        ProceedingJoinPoint joinPoint = mock(ProceedingJoinPoint.class);
        Signature signature = mock(Signature.class);
        when(joinPoint.getSignature()).thenReturn(signature);
        when(signature.getDeclaringType()).thenReturn(declaringType);
        when(joinPoint.proceed()).thenAnswer(body);
        return joinPoint;
    }

    @Test
    void aNestedAnnotatedCallLeavesTheOuterCallOnItsDatabase() throws Throwable {
        DataSourcesConfig dataSources = new DataSourcesConfig();
        // The inner call returns whatever data source is current while it proceeds.
        ProceedingJoinPoint inner = call(ModbusNodeMapper.class, i -> dataSources.get());
        ProceedingJoinPoint outer = call(TemplateController.class, i -> {
            // The nested call on a mapper type also runs on the config database. Leaving it must
            // not reset the key for the outer call, which the outer body's return checks.
            assertEquals(DataSourcesType.EBOX_CONFIG, dataSources.around(inner));
            return dataSources.get(); // the outer call's next query
        });

        // around returns what proceed returned: here, the key the outer body saw after the inner
        // call ended.
        assertEquals(DataSourcesType.EBOX_CONFIG, dataSources.around(outer));
        assertEquals(DataSourcesType.EBOX_SELF, dataSources.get(), "the thread is cleared afterwards");
    }

    @Test
    void anUpdateStampsTheLastUpdatedDateOfALoadedRow() {
        // Registers Area's table metadata with MyBatis-Plus, so the fill handler can resolve the
        // entity's fields.
        TableInfoHelper.initTableInfo(new MapperBuilderAssistant(new MybatisConfiguration(), ""), Area.class);
        Area area = new Area();
        area.setLastUpdatedDate(new Date(0)); // as read from the table

        // The handler must overwrite a date that is already set, so a loaded row gets a fresh
        // stamp. Any current time is greater than 0.
        new BaseMetaObjectHandle().updateFill(SystemMetaObject.forObject(area));

        assertTrue(area.getLastUpdatedDate().getTime() > 0);
    }

    @Test
    void aSubscriberAfterAClosedStreamGetsThePublishedMessages() throws Exception {
        SSEUtils sseUtils = new SSEUtils();
        SseController controller = new SseController();
        setField(controller, "sseUtils", sseUtils);
        MockMvc mvc = MockMvcBuilders.standaloneSetup(controller).build();

        // Keeps the first subscription's emitter to compare with the one after subscribing again.
        MvcResult first = mvc.perform(get("/sse/M1")).andReturn();
        Object firstEmitter = sseUtils.subscribeMap.get("M1");
        first.getRequest().getAsyncContext().complete(); // the client closes its stream
        // Subscribing again to the same topic after the close must register a new emitter, and the
        // publish must reach it.
        MvcResult second = mvc.perform(get("/sse/M1")).andReturn();
        mvc.perform(post("/publish/M1").content("hello"));

        // The map must now hold an emitter for M1 other than the closed one, and the second
        // response must contain the published text.
        assertNotEquals(firstEmitter, sseUtils.subscribeMap.get("M1"));
        assertTrue(second.getResponse().getContentAsString().contains("hello"));
    }
}
