/*
 * Unit tests for AlarmConfiguration judging without Spring. Mocked services and mappers serve
 * copies of in-memory lists of templates, conditions and bindings, and private fields are set by
 * reflection. Each test fills the lists through the template, condition and bind helpers, calls
 * reload so the configuration reads them, and then checks the stage of the returned AlarmVO
 * messages or what was published through the mocked MQTT client. Offline handling is tested by
 * taking the scheduled task off its executor queue and running it on the test thread.
 */
package com.lordara.eboxjava.alarm;

import com.alibaba.fastjson.JSON;
import com.github.benmanes.caffeine.cache.Cache;
import com.lordara.eboxjava.api.AlarmTemplateController;
import com.lordara.eboxjava.deviceTimingControl.dto.DeviceLoop;
import com.lordara.eboxjava.entity.AlarmTemplate;
import com.lordara.eboxjava.entity.AlarmTemplateCondition;
import com.lordara.eboxjava.entity.AlarmTemplateDevice;
import com.lordara.eboxjava.entity.AlarmVO;
import com.lordara.eboxjava.entity.RequestNode;
import com.lordara.eboxjava.entity.Station;
import com.lordara.eboxjava.entity.SystemConfig;
import com.lordara.eboxjava.mapper.AlarmTemplateConditionMapper;
import com.lordara.eboxjava.mapper.AlarmTemplateDeviceMapper;
import com.lordara.eboxjava.mapper.DeviceLoopMapper;
import com.lordara.eboxjava.service.AlarmTemplateService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import org.eclipse.paho.mqttv5.client.MqttClient;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.mockito.ArgumentCaptor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyBoolean;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.Mockito.clearInvocations;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;
import static org.springframework.test.util.ReflectionTestUtils.getField;
import static org.springframework.test.util.ReflectionTestUtils.setField;

/**
 * The judging rules of AlarmConfiguration, on mocked tables (no Spring context). Loop M1/L1 is
 * device_loop 1 ("demo/M1/L1"); the project is "demo".
 */
class AlarmConfigurationTest {
    /**
     * Loop address used in every binding and judge call; the device_loop row's URL is the project
     * name followed by this.
     */
    private static final String LOOP = "M1/L1";

    private final AlarmTemplateService templateService = mock(AlarmTemplateService.class);
    private final DeviceLoopMapper deviceLoopMapper = mock(DeviceLoopMapper.class);
    /**
     * Mocked line MQTT client; published reads back what it was asked to send.
     */
    private final MqttClient mqtt = mock(MqttClient.class);
    /**
     * A real controller, so deleting a template through it runs the notification path into
     * AlarmConfiguration.
     */
    private final AlarmTemplateController controller = new AlarmTemplateController();
    /**
     * The helpers add to these lists, and the mocks answer with a fresh copy on each call, so
     * changes take effect only at the next reload.
     */
    private final List<AlarmTemplate> templates = new ArrayList<>();
    private final List<AlarmTemplateCondition> conditions = new ArrayList<>();
    private final List<AlarmTemplateDevice> devices = new ArrayList<>();
    private AlarmConfiguration cfg;

    @BeforeEach
    void setUp() {
        AlarmTemplateConditionMapper conditionMapper = mock(AlarmTemplateConditionMapper.class);
        AlarmTemplateDeviceMapper deviceMapper = mock(AlarmTemplateDeviceMapper.class);
        // thenAnswer, not thenReturn, so each call copies the list as it is at that moment.
        when(templateService.list()).thenAnswer(i -> new ArrayList<>(templates));
        when(conditionMapper.selectList(any())).thenAnswer(i -> new ArrayList<>(conditions));
        when(deviceMapper.selectList(any())).thenAnswer(i -> new ArrayList<>(devices));
        DeviceLoop loop = new DeviceLoop();
        loop.setLoopId(1L);
        loop.setLoopUrl("demo/" + LOOP);
        // Every loop lookup returns loop id 1 until a test changes this stub.
        when(deviceLoopMapper.selectOne(any())).thenReturn(loop);
        SystemConfig systemConfig = new SystemConfig();
        systemConfig.setProjectName("demo");

        // No Spring context injects the dependencies here, so the fields are set by reflection
        // after construction.
        cfg = new AlarmConfiguration(controller);
        setField(controller, "alarmTemplateService", templateService);
        setField(cfg, "alarmTemplateService", templateService);
        setField(cfg, "alarmTemplateConditionMapper", conditionMapper);
        setField(cfg, "alarmTemplateDeviceMapper", deviceMapper);
        setField(cfg, "deviceLoopMapper", deviceLoopMapper);
        setField(cfg, "systemConfig", systemConfig);
        setField(cfg, "lineMqttClient", mqtt);
    }

    /**
     * An achieve value of 1 marks a template whose conditions must all hold together, as the
     * achieve tests below check.
     */
    private void template(long id, int achieve, String eventClass) {
        AlarmTemplate t = new AlarmTemplate();
        t.setTemplateId(id);
        t.setAchieve(achieve);
        t.setEventClass(eventClass);
        templates.add(t);
    }

    private void condition(long id, long templateId, String mode, String source, String op, String value, int duration) {
        AlarmTemplateCondition c = new AlarmTemplateCondition();
        c.setConditionId(id);
        c.setTemplateId(templateId);
        c.setJudgmentMode(mode);
        c.setSource(source);
        c.setJudgmentConditions(op);
        // A null value leaves the numeric value unset, as the offline conditions use.
        c.setNumericValue(value == null ? null : new BigDecimal(value));
        c.setDuration(duration);
        conditions.add(c);
    }

    private void bind(long templateId, long conditionId, long loopId) {
        AlarmTemplateDevice d = new AlarmTemplateDevice();
        d.setTemplateId(templateId);
        d.setConditionId(conditionId);
        d.setLoopId(loopId);
        // Every binding uses LOOP as its URL; bindings differ only in loopId.
        d.setLoopUrl(LOOP);
        devices.add(d);
    }

    private void reload() {
        // update is the Observer callback; with null arguments it reloads templates, conditions
        // and bindings from the mocks.
        cfg.update(null, null);
    }

    /**
     * Runs one pass of the offline task that init schedules (first after 120 s) right now.
     */
    private void offlinePass() throws Exception {
        // init creates the scheduler and queues the offline task, and this runs only on a test's
        // first pass.
        if (getField(cfg, "offlineScheduler") == null) {
            cfg.init();
        }
        ScheduledThreadPoolExecutor sc = (ScheduledThreadPoolExecutor) getField(cfg, "offlineScheduler");
        // The task is removed from the queue and run on this thread, so the pass is finished
        // before the next assertion without waiting 120 s.
        Runnable pass = sc.getQueue().peek();
        sc.getQueue().remove(pass);
        pass.run();
    }

    /** The one message judged for this node and value. */
    private AlarmVO one(String node, Object value) {
        // judge returns the messages for this loop and node; this helper requires exactly one.
        List<AlarmVO> vos = cfg.judge(LOOP, node, value);
        assertEquals(1, vos.size(), "messages for " + node + "=" + value);
        return vos.get(0);
    }

    private List<String> published(String topic, int count) throws Exception {
        ArgumentCaptor<byte[]> body = ArgumentCaptor.forClass(byte[].class);
        // times(count) checks the exact number of publishes to this topic, and the captor keeps
        // every payload in order.
        verify(mqtt, times(count)).publish(org.mockito.ArgumentMatchers.eq(topic), body.capture(), anyInt(), anyBoolean());
        List<String> out = new ArrayList<>();
        body.getAllValues().forEach(b -> out.add(new String(b)));
        return out;
    }

    /**
     * Rows give operator, threshold, sample and expected result. The comparison operators are the
     * full-width or math symbols, and the '=' row shows that 225.000000 equals 225.0 by numeric
     * value.
     */
    @ParameterizedTest(name = "{2} {0} {1} -> alarm {3}")
    @CsvSource({
            "＞, 225, 225.1, true", "＞, 225, 225, false",
            "＜, 225, 224.9, true", "＜, 225, 225, false",
            "=, 225.000000, 225.0, true", "=, 225, 225.5, false",
            "≤, 225, 225, true", "≤, 225, 225.1, false",
            "≥, 225, 225, true", "≥, 225, 224.9, false",
            // only the listed operators count: the ASCII '>' never matches
            ">, 225, 300, false"})
    void thresholdOperators(String op, String threshold, double value, boolean alarm) {
        template(1001, 0, "Voltage");
        // Duration 0, so one matching sample is enough to raise the alarm.
        condition(100101, 1001, "Threshold_Value", "Ua", op, threshold, 0);
        bind(1001, 100101, 1);
        reload();

        AlarmVO vo = one("Ua", value);
        // A sample that does not match still gives one message, with stage END.
        assertEquals(alarm ? AlarmVO.START : AlarmVO.END, vo.getStage());
        assertEquals(100101L, vo.getConditionId());
        assertEquals(1L, vo.getLoopId());
    }

    @ParameterizedTest(name = "signal {0}, value {1} -> alarm {2}")
    @CsvSource({"50, 50.0, true", "50, 49.9, false", "1, 0, false"})
    void signalMatchesOnlyEqualValues(String setValue, double value, boolean alarm) {
        template(1004, 0, "Signal");
        condition(100401, 1004, "Signal", "F", null, setValue, 0);
        bind(1004, 100401, 1);
        reload();

        assertEquals(alarm ? AlarmVO.START : AlarmVO.END, one("F", value).getStage());
    }

    @Test
    @SuppressWarnings("unchecked")
    void durationDelaysTheAlarmAndAFalseSampleRestartsTheCount() {
        template(1001, 0, "Voltage");
        condition(100101, 1001, "Threshold_Value", "Ua", "＞", "225", 1); // one minute
        bind(1001, 100101, 1);
        reload();
        // First-match times in milliseconds; moving them back makes time appear to have passed
        // without waiting.
        Map<String, Long> firstMatch = (Map<String, Long>) getField(cfg, "alarmConditionTimeRecording");

        assertEquals(AlarmVO.END, one("Ua", 230).getStage(), "the first match only starts the clock");
        assertEquals(1, firstMatch.size());
        // Moving back 61 s counts as one whole minute, which does not exceed the one-minute
        // duration.
        firstMatch.replaceAll((k, t) -> t - 61_000);
        assertEquals(AlarmVO.END, one("Ua", 230).getStage(), "1 whole minute is not more than 1");
        // Another 60 s makes 121 s, or two whole minutes, which does exceed it.
        firstMatch.replaceAll((k, t) -> t - 60_000);
        assertEquals(AlarmVO.START, one("Ua", 230).getStage(), "2 whole minutes are");

        assertEquals(AlarmVO.END, one("Ua", 220).getStage());
        assertTrue(firstMatch.isEmpty(), "a false sample clears the clock");
        assertEquals(AlarmVO.END, one("Ua", 230).getStage(), "so the count starts again");
    }

    @Test
    void onlyBoundLoopsConditionsAndNodesAreJudged() {
        template(1001, 0, "Voltage");
        condition(100101, 1001, "Threshold_Value", "Ua", "＞", "225", 0);
        condition(100102, 1001, "Threshold_Value", "Ub", "＞", "225", 0);
        bind(1001, 100101, 1);
        bind(1001, 100102, 2); // Ub is bound to another loop only
        reload();

        assertEquals(AlarmVO.START, one("Ua", 230).getStage());
        assertTrue(cfg.judge(LOOP, "Ub", 230).isEmpty());
        // judge returns null, not an empty list, when no condition reads the node or the loop has
        // no row.
        assertNull(cfg.judge(LOOP, "P", 9999), "no condition reads P");
        when(deviceLoopMapper.selectOne(any())).thenReturn(null);
        assertNull(cfg.judge(LOOP, "Ua", 230), "a loop without a device_loop row");
    }

    @Test
    @SuppressWarnings("unchecked")
    void judgesOnSeveralDataThreadsKeepEveryRecord() throws Exception {
        template(1001, 0, "Voltage");
        condition(100101, 1001, "Threshold_Value", "Ua", "＞", "225", 0);
        bind(1001, 100101, 1);
        reload();
        // Fetch the stubbed loop once so the replacement mapper can return it on every call.
        DeviceLoop loop = deviceLoopMapper.selectOne(null);
        // a plain stand-in: a mock would take every call in turn
        setField(cfg, "deviceLoopMapper", java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{DeviceLoopMapper.class}, (proxy, method, args) -> "selectOne".equals(method.getName()) ? loop : null));
        // 8 threads each judge 2000 distinct loop URLs, 16000 in all, so each call should leave
        // its own record.
        ExecutorService pool = Executors.newFixedThreadPool(8);
        List<Future<?>> runs = new ArrayList<>();
        for (int t = 0; t < 8; t++) {
            String prefix = LOOP + "/" + t + "/";
            runs.add(pool.submit(() -> {
                for (int i = 0; i < 2000; i++) {
                    cfg.judge(prefix + i, "Ua", 230);
                }
            }));
        }
        for (Future<?> run : runs) {
            // get rethrows any exception from a worker and fails the test.
            run.get();
        }
        pool.shutdown();

        // One record per distinct URL: 8 × 2000 = 16000 records show that concurrent updates lost
        // none.
        assertEquals(16000, ((Map<String, AlarmVO>) getField(cfg, "alarmConditionRecording")).size());
    }

    @Test
    void achieveTemplateAlarmsOnlyWhenAllItsConditionsHold() {
        // achieve 1: the template alarms only while Ub ≥ 230 and F = 50 both hold.
        template(1003, 1, "Combination");
        condition(100301, 1003, "Threshold_Value", "Ub", "≥", "230", 0);
        condition(100302, 1003, "Signal", "F", null, "50", 0);
        bind(1003, 100301, 1);
        bind(1003, 100302, 1);
        reload();

        assertTrue(cfg.judge(LOOP, "Ub", 231).isEmpty(), "F has not been met yet");
        AlarmVO start = one("F", 50.0);
        assertEquals(AlarmVO.START, start.getStage());
        assertEquals(1, start.getAchieve());
        // When Ub drops below 230, the combined alarm ends and is reported with stage END.
        AlarmVO end = one("Ub", 220);
        assertEquals(AlarmVO.END, end.getStage());
        assertEquals(1, end.getAchieve());
        // F alone now gives no message, because Ub no longer meets its threshold.
        assertTrue(cfg.judge(LOOP, "F", 50.0).isEmpty(), "Ub no longer holds");
    }

    @Test
    @SuppressWarnings("unchecked")
    void offlinePassAlarmsForASilentLoopAndEndsOnceItReports() throws Exception {
        // Only the Off_Line condition is bound, so the Ua condition is loaded but never judged for
        // this loop.
        template(1002, 0, "OffLine");
        condition(100201, 1002, "Off_Line", null, null, null, 0);
        condition(100202, 1002, "Threshold_Value", "Ua", "＞", "0", 0); // not judged by the pass
        bind(1002, 100201, 1);
        reload();
        // Topic pattern: ALARM, project, loop URL, event class, template id.
        String topic = "ALARM/demo/M1/L1/OffLine/1002";

        offlinePass();
        AlarmVO start = JSON.parseObject(published(topic, 1).get(0), AlarmVO.class);
        assertEquals(AlarmVO.START, start.getStage());
        // An offline start carries node off and value -1.0; the matching end carries 1.0.
        assertEquals("off", start.getNode());
        assertEquals(-1.0, start.getVal());

        clearInvocations(mqtt);
        RequestNode ua = new RequestNode();
        ua.setNode("Ua");
        Station station = new Station();
        station.setLoopUrl(LOOP);
        // Judging by request node and station marks the loop as seen, and on its own it publishes
        // nothing.
        cfg.judge(ua, station, 220.5); // any report marks the loop online
        verify(mqtt, never()).publish(any(String.class), any(byte[].class), anyInt(), anyBoolean());
        offlinePass();
        AlarmVO end = JSON.parseObject(published(topic, 1).get(0), AlarmVO.class);
        assertEquals(AlarmVO.END, end.getStage());
        assertEquals(1.0, end.getVal());

        clearInvocations(mqtt);
        ((Cache<String, Integer>) getField(cfg, "lineDevice")).invalidateAll(); // as after 5 silent minutes
        offlinePass();
        // With the loop cache empty, the next pass raises the offline alarm again.
        assertEquals(AlarmVO.START, JSON.parseObject(published(topic, 1).get(0), AlarmVO.class).getStage());
    }

    @Test
    void offlinePassOnAnAchieveTemplateCountsItsOtherConditionsThatHold() throws Exception {
        // An achieve offline template: the pass also counts the overvoltage already met, so it
        // alarms once the loop goes silent.
        template(1005, 1, "OffLine");
        // the offline pass records its conditions under node "off"
        condition(100501, 1005, "Off_Line", "off", null, null, 0);
        condition(100502, 1005, "Threshold_Value", "Ua", "＞", "225", 0);
        bind(1005, 100501, 1);
        bind(1005, 100502, 1);
        reload();
        String topic = "ALARM/demo/M1/L1/OffLine/1005";

        // Ua alone gives no message while the offline condition has not held.
        assertTrue(cfg.judge(LOOP, "Ua", 230).isEmpty(), "the loop has not been offline");
        offlinePass(); // the overvoltage has been seen, and now the loop is silent
        assertEquals(AlarmVO.START, JSON.parseObject(published(topic, 1).get(0), AlarmVO.class).getStage());
    }

    @Test
    void aBindingDeletedThroughTheControllerStopsItsAlarms() {
        template(1001, 0, "Voltage");
        condition(100101, 1001, "Threshold_Value", "Ua", "＞", "225", 0);
        bind(1001, 100101, 1);
        reload();
        assertEquals(AlarmVO.START, one("Ua", 230).getStage());

        // Clearing the bindings first means the reload triggered by the delete finds none.
        devices.clear();
        controller.deleteTemplate(7L); // notifies AlarmConfiguration, which reloads the tables

        // The controller passed the id on to the service.
        verify(templateService).deleteTemplateDevice(7L);
        // With no bindings left, judging returns an empty list rather than null.
        assertTrue(cfg.judge(LOOP, "Ua", 230).isEmpty());
    }
}
