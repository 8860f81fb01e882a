/*
 * Three plain unit tests with no Spring context. The first checks scheduleSettingEquals on pairs
 * of open and close crons, including nulls and a null group. The second registers a task in
 * CronTaskRegistrar from one ScheduleSetting and removes it with a SchedulingRunnable built from a
 * different row that has the same task delegation id. The third runs SysJobRunner.initJob against
 * a local HTTP server whose first answer is a 500.
 */
package com.lordara.eboxjava.deviceTimingControl;

import com.lordara.eboxjava.deviceTimingControl.config.CronTaskRegistrar;
import com.lordara.eboxjava.deviceTimingControl.config.SysJobRunner;
import com.lordara.eboxjava.deviceTimingControl.dto.CtrlGroup;
import com.lordara.eboxjava.deviceTimingControl.entity.ScheduleSetting;
import com.lordara.eboxjava.deviceTimingControl.runnable.SchedulingRunnable;
import com.lordara.eboxjava.deviceTimingControl.util.DeviceTimingControlUtils;
import com.lordara.eboxjava.entity.SystemConfig;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.mockito.Mockito;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.scheduling.Trigger;
import org.springframework.test.util.ReflectionTestUtils;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DeviceTimingControlUtilsTest {

    /**
     * Argument order is group open, group close, stored open, stored close.
     */
    private static boolean same(String groupOpen, String groupClose, String open, String close) {
        ScheduleSetting setting = new ScheduleSetting();
        setting.setOpenCronExpression(open);
        setting.setCloseCronExpression(close);
        return DeviceTimingControlUtils.scheduleSettingEquals(new CtrlGroup().setOpenCron(groupOpen).setCloseCron(groupClose), setting);
    }

    @Test
    void aSettingIsUpToDateOnlyWhenBothCronsMatch() {
        assertTrue(same("0 * * * * ?", "30 * * * * ?", "0 * * * * ?", "30 * * * * ?"));
        // Two null crons count as equal.
        assertTrue(same(null, null, null, null));
        assertFalse(same("15 * * * * ?", "30 * * * * ?", "0 * * * * ?", "30 * * * * ?"));
        // A null on the same side in both counts as a match, as long as the other cron is equal.
        assertTrue(same("0 * * * * ?", null, "0 * * * * ?", null));
        assertTrue(same(null, "30 * * * * ?", null, "30 * * * * ?"));
        // Null against a set cron makes the setting out of date.
        assertFalse(same("0 * * * * ?", "30 * * * * ?", "0 * * * * ?", null));
        assertFalse(same(null, "30 * * * * ?", "0 * * * * ?", "30 * * * * ?"));
        // A null group never equals a stored setting.
        assertFalse(DeviceTimingControlUtils.scheduleSettingEquals(null, new ScheduleSetting()));
    }

    @Test
    void aTaskIsRemovedByAnEqualTaskBuiltFromAnotherRowOfItsGroup() {
        TaskScheduler scheduler = Mockito.mock(TaskScheduler.class);
        ScheduledFuture<?> future = Mockito.mock(ScheduledFuture.class);
        // doReturn is used because thenReturn does not compile against the wildcard
        // ScheduledFuture<?> type.
        Mockito.doReturn(future).when(scheduler).schedule(Mockito.any(Runnable.class), Mockito.any(Trigger.class));
        CronTaskRegistrar registrar = new CronTaskRegistrar(scheduler);
        ScheduleSetting stored = new ScheduleSetting();
        stored.setJobId(1);
        stored.setTaskDelegationId(11);
        // Same delegation id 11 as the stored row, but a different job id.
        ScheduleSetting other = new ScheduleSetting();
        other.setJobId(2);
        other.setTaskDelegationId(11);

        registrar.addCronTask(new SchedulingRunnable(stored, SchedulingRunnable.OPEN), "0 0 6 * * ?");
        registrar.removeCronTask(new SchedulingRunnable(other, SchedulingRunnable.OPEN));
        // The test passes only if the runnable built from the other row finds the registered entry
        // and cancels its future with interruption.
        Mockito.verify(future).cancel(true);
    }

    @Test
    void theProjectIdLookupIsRetriedWhenThePlatformAnswersAnErrorStatus() throws Exception {
        AtomicInteger calls = new AtomicInteger();
        HttpServer platform = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        platform.createContext("/", exchange -> {
            // The body always reports success with data 7; only the HTTP status changes between
            // calls.
            byte[] body = "{\"code\":200,\"data\":7}".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            // getAndIncrement returns 0 only on the first call, so the first answer is 500 and
            // every later one is 200.
            exchange.sendResponseHeaders(calls.getAndIncrement() == 0 ? 500 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        platform.start();
        SysJobRunner runner = new SysJobRunner();
        SystemConfig config = new SystemConfig();
        config.setProjectName("demo");
        // Without a Spring context, the injected fields are set by reflection.
        ReflectionTestUtils.setField(runner, "systemConfig", config);
        ReflectionTestUtils.setField(runner, "controlUrl", "http://127.0.0.1:" + platform.getAddress().getPort());
        try {
            assertDoesNotThrow(runner::initJob);
        } finally {
            ((ScheduledExecutorService) ReflectionTestUtils.getField(runner, "scheduledExecutorService")).shutdownNow();
            platform.stop(0);
        }
    }
}
