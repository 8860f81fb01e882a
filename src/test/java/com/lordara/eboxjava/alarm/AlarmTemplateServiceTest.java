package com.lordara.eboxjava.alarm;

import com.baomidou.mybatisplus.core.MybatisConfiguration;
import com.baomidou.mybatisplus.core.conditions.AbstractWrapper;
import com.baomidou.mybatisplus.core.conditions.Wrapper;
import com.baomidou.mybatisplus.core.metadata.TableInfoHelper;
import com.lordara.eboxjava.entity.AlarmTemplate;
import com.lordara.eboxjava.entity.AlarmTemplateCondition;
import com.lordara.eboxjava.entity.AlarmTemplateDevice;
import com.lordara.eboxjava.entity.AlarmTemplateDeviceN;
import com.lordara.eboxjava.mapper.AlarmTemplateDeviceMapper;
import com.lordara.eboxjava.mapper.AlarmTemplateDeviceNMapper;
import com.lordara.eboxjava.mapper.AlarmTemplateMapper;
import com.lordara.eboxjava.service.AlarmTemplateConditionService;
import com.lordara.eboxjava.service.AlarmTemplateDeviceNService;
import com.lordara.eboxjava.service.AlarmTemplateService;
import com.lordara.eboxjava.vo.AlarmTemplateDetailVO;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.ibatis.builder.MapperBuilderAssistant;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyCollection;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;
import static org.springframework.test.util.ReflectionTestUtils.setField;

/**
 * The pull's delete-and-upsert and the v2 save, on mocked tables (no Spring context); the pull
 * reads a small HTTP server standing in for the platform. The delete conditions are checked as
 * the SQL that MyBatis-Plus would run.
 */
class AlarmTemplateServiceTest {
    private static final String REMOTE = "{\"code\":200,\"data\":["
            + "{\"templateId\":1001,\"templateGroup\":\"ELECTRIC\",\"achieve\":0,\"conditions\":["
            + "{\"conditionId\":100101,\"templateId\":1001,\"judgmentMode\":\"Threshold_Value\",\"source\":\"Ua\"}]},"
            + "{\"templateId\":1002,\"templateGroup\":\"COMM\",\"achieve\":0,\"conditions\":["
            + "{\"conditionId\":100201,\"templateId\":1002,\"judgmentMode\":\"Off_Line\"}]}]}";

    private final AlarmTemplateMapper templateMapper = mock(AlarmTemplateMapper.class);
    private final AlarmTemplateConditionService conditionService = mock(AlarmTemplateConditionService.class);
    private final AlarmTemplateDeviceMapper deviceMapper = mock(AlarmTemplateDeviceMapper.class);
    private final AlarmTemplateDeviceNMapper deviceNMapper = mock(AlarmTemplateDeviceNMapper.class);
    private AlarmTemplateService service;
    private HttpServer platform;
    private volatile String answer = REMOTE;

    @BeforeAll
    static void tableInfo() {
        MapperBuilderAssistant assistant = new MapperBuilderAssistant(new MybatisConfiguration(), "");
        for (Class<?> c : List.of(AlarmTemplate.class, AlarmTemplateCondition.class, AlarmTemplateDevice.class, AlarmTemplateDeviceN.class)) {
            TableInfoHelper.initTableInfo(assistant, c);
        }
    }

    @BeforeEach
    void setUp() throws Exception {
        platform = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        platform.createContext("/alarm/template/all", ex -> {
            byte[] raw = answer.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().add("Content-Type", "application/json;charset=UTF-8");
            ex.sendResponseHeaders(200, raw.length);
            ex.getResponseBody().write(raw);
            ex.close();
        });
        platform.start();

        service = spy(new AlarmTemplateService());
        setField(service, "baseMapper", templateMapper);
        setField(service, "alarmTemplateConditionService", conditionService);
        setField(service, "alarmTemplateDeviceMapper", deviceMapper);
        setField(service, "alarmTemplateDeviceNMapper", deviceNMapper);
        setField(service, "alarmTemplateDeviceNService", mock(AlarmTemplateDeviceNService.class));
        setField(service, "baseUrl", "http://127.0.0.1:" + platform.getAddress().getPort());
        doReturn(true).when(service).removeByIds(anyCollection());
        doReturn(true).when(service).saveOrUpdateBatch(anyCollection(), anyInt());
    }

    @AfterEach
    void tearDown() {
        platform.stop(0);
    }

    /** A wrapper's WHERE text with its parameter values put in. */
    private static String sql(Wrapper<?> wrapper) {
        AbstractWrapper<?, ?, ?> w = (AbstractWrapper<?, ?, ?>) wrapper;
        String sql = w.getSqlSegment();
        for (Map.Entry<String, Object> e : w.getParamNameValuePairs().entrySet()) {
            sql = sql.replace("#{ew.paramNameValuePairs." + e.getKey() + "}", String.valueOf(e.getValue()));
        }
        return sql;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static <T> ArgumentCaptor<Wrapper<T>> wrapperCaptor() {
        return (ArgumentCaptor) ArgumentCaptor.forClass(Wrapper.class);
    }

    @Test
    @SuppressWarnings({"unchecked", "rawtypes"})
    void pullDeletesWhatThePlatformNoLongerHasAndUpsertsTheRest() {
        AlarmTemplate gone = new AlarmTemplate();
        gone.setTemplateId(9999L);
        ArgumentCaptor<Wrapper<AlarmTemplate>> templateQuery = wrapperCaptor();
        when(templateMapper.selectList(templateQuery.capture())).thenReturn(List.of(gone));

        service.pullTemplateAll();

        String query = sql(templateQuery.getValue());
        assertTrue(query.matches("\\(template_id NOT IN \\((1001,1002|1002,1001)\\)\\)"), query);
        verify(service).removeByIds(Set.of(9999L));

        ArgumentCaptor<Wrapper<AlarmTemplateCondition>> conditionDelete = wrapperCaptor();
        verify(conditionService).remove(conditionDelete.capture());
        assertTrue(sql(conditionDelete.getValue()).matches("\\(condition_id NOT IN \\((100101,100201|100201,100101)\\)\\)"));
        ArgumentCaptor<Wrapper<AlarmTemplateDevice>> deviceDelete = wrapperCaptor();
        verify(deviceMapper).delete(deviceDelete.capture());
        assertTrue(sql(deviceDelete.getValue()).matches("\\(condition_id NOT IN \\((100101,100201|100201,100101)\\)\\)"));

        ArgumentCaptor<Collection> saved = ArgumentCaptor.forClass(Collection.class);
        verify(service).saveOrUpdateBatch(saved.capture(), eq(200));
        assertEquals(Set.of(1001L, 1002L), ((Collection<AlarmTemplate>) saved.getValue()).stream()
                .map(AlarmTemplate::getTemplateId).collect(Collectors.toSet()));
        ArgumentCaptor<Collection> savedConditions = ArgumentCaptor.forClass(Collection.class);
        verify(conditionService).saveOrUpdateBatch(savedConditions.capture(), eq(200));
        assertEquals(Set.of(100101L, 100201L), ((Collection<AlarmTemplateCondition>) savedConditions.getValue()).stream()
                .map(AlarmTemplateCondition::getConditionId).collect(Collectors.toSet()));
    }

    @Test
    void anEmptyPullKeepsTheLocalTemplates() {
        answer = "{\"code\":200,\"data\":[]}";

        service.pullTemplateAll();

        verify(service, never()).removeByIds(anyCollection());
        verify(conditionService, never()).remove(any());
        verify(deviceMapper, never()).delete(any());
        verify(service, never()).saveOrUpdateBatch(anyCollection(), anyInt());
    }

    @Test
    void savingOneTemplateDeletesOnlyItsOwnDroppedConditionsAndDevices() {
        AlarmTemplateCondition kept = new AlarmTemplateCondition();
        kept.setConditionId(100101L);
        kept.setTemplateId(1001L);
        AlarmTemplateDetailVO detail = new AlarmTemplateDetailVO();
        detail.setTemplateId(1001L);
        detail.setConditions(new ArrayList<>(List.of(kept)));
        detail.setDevices(new ArrayList<>());

        assertTrue(service.saveTemplateDetail(detail));

        ArgumentCaptor<Wrapper<AlarmTemplateCondition>> conditionDelete = wrapperCaptor();
        verify(conditionService).remove(conditionDelete.capture());
        assertEquals("(template_id = 1001 AND condition_id NOT IN (100101))", sql(conditionDelete.getValue()));
        ArgumentCaptor<Wrapper<AlarmTemplateDevice>> deviceDelete = wrapperCaptor();
        verify(deviceMapper).delete(deviceDelete.capture());
        assertEquals("(template_id = 1001 AND condition_id NOT IN (100101))", sql(deviceDelete.getValue()));
        verify(conditionService).saveOrUpdateBatch(List.of(kept), 200);
    }
}
