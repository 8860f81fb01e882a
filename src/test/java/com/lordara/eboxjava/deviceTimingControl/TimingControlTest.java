/*
 * Spring Boot tests of timed control against the running context and its database. The first two
 * wait up to 45 s for the sync to store the active row for delegation id 11. They then check its
 * crons, its loops and the tasks registered in CronTaskRegistrar's private scheduledTasks map, or
 * run its open and close tasks and read the Modbus values back. The last two use MockMvc on the
 * /timing endpoints with delegation ids 9001 and 9002. They look up tasks by SchedulingRunnable
 * equality and remove the tasks and rows in finally.
 */
package com.lordara.eboxjava.deviceTimingControl;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.UpdateWrapper;
import com.lordara.eboxjava.deviceTimingControl.config.CronTaskRegistrar;
import com.lordara.eboxjava.deviceTimingControl.entity.SchedulingLoop;
import com.lordara.eboxjava.deviceTimingControl.entity.ScheduleSetting;
import com.lordara.eboxjava.deviceTimingControl.runnable.SchedulingRunnable;
import com.lordara.eboxjava.entity.Station;
import com.lordara.eboxjava.modbus.Bootstrap;
import com.lordara.eboxjava.modbus.ModbusInfoManager;
import com.lordara.eboxjava.modbus.ModbusService;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;

/**
 * Timed control: the mirror of the platform's group list (stubs/platform.json: group 11, loops
 * M1/S1..S4), the commands a task sends, and the /timing endpoints.
 */
@SpringBootTest
class TimingControlTest {

    @Autowired
    private CronTaskRegistrar registrar;

    @Autowired
    private WebApplicationContext context;

    @Autowired
    private Bootstrap bootstrap;

    @Autowired
    private ModbusInfoManager infoManager;

    @SuppressWarnings("unchecked")
    private Map<Runnable, ?> tasks() {
        // The registrar keys its tasks by runnable, so containsKey with a newly built runnable
        // works only through SchedulingRunnable equality.
        return (Map<Runnable, ?>) ReflectionTestUtils.getField(registrar, "scheduledTasks");
    }

    private static ScheduleSetting setting(int taskDelegationId) {
        // Selects only the active row (job_status 1) for the delegation id.
        return new ScheduleSetting().selectOne(new QueryWrapper<ScheduleSetting>().eq("task_delegation_id", taskDelegationId).eq("job_status", 1));
    }

    @Test
    void theSyncMirrorsThePlatformGroupAndRegistersItsTasks() throws Exception {
        ScheduleSetting group = null;
        // The row appears only once the sync has run, so this polls once a second up to 45 times;
        // a row still missing leaves null and fails assertNotNull.
        for (int i = 0; i < 45 && group == null; i++) {
            Thread.sleep(1000);
            group = setting(11);
        }
        assertNotNull(group);
        assertEquals("0 * * * * ?", group.getOpenCronExpression());
        assertEquals("30 * * * * ?", group.getCloseCronExpression());
        List<SchedulingLoop> loops = new SchedulingLoop().selectList(new QueryWrapper<SchedulingLoop>().eq("scheduling_setting_id", group.getJobId()));
        // Four loops, one for each control type 0 to 3, keyed by loop url.
        assertEquals(Map.of("M1/S1", 0, "M1/S2", 1, "M1/S3", 2, "M1/S4", 3),
                loops.stream().collect(Collectors.toMap(SchedulingLoop::getLoopUrl, SchedulingLoop::getControlType)));
        // Runnables built from the stored row have to equal the ones the sync registered.
        assertTrue(tasks().containsKey(new SchedulingRunnable(group, SchedulingRunnable.OPEN)));
        assertTrue(tasks().containsKey(new SchedulingRunnable(group, SchedulingRunnable.CLOSE)));
    }

    @Test
    void aTaskSendsEachLoopTheCommandOfItsControlType() throws Exception {
        // Starts the Modbus services only when the manager holds none, so existing services are
        // not started a second time.
        if (infoManager.getModbusServiceMap() == null || infoManager.getModbusServiceMap().isEmpty()) {
            bootstrap.start();
        }
        ScheduleSetting group = null;
        for (int i = 0; i < 45 && group == null; i++) {
            Thread.sleep(1000);
            group = setting(11);
        }
        ModbusService modbus = (ModbusService) infoManager.getOneService("modbus-demo");
        Station probe = new Station();
        probe.setLoopUrl("test-probe");

        // Runs the open task on the calling thread, so the values can be read back as soon as run
        // returns.
        new SchedulingRunnable(group, SchedulingRunnable.OPEN).run();
        // SIMPLE writes the True row's value, SINGLEIO sets the coil, type 3 writes 5555
        assertEquals(1, modbus.readHoldingRegisters(0x30, 1, 1, probe).get().getRegisters().getShort(0));
        assertEquals(1, modbus.readCoils(12, 1, 1, probe).get().getCoilStatus().getByte(0) & 1);
        assertEquals(0x5555, modbus.readHoldingRegisters(0x31, 1, 1, probe).get().getRegisters().getUnsignedShort(0));

        // The close task reverses all three: register 0x30 back to 0, coil 12 off, and register
        // 0x31 to 0xAAAA.
        new SchedulingRunnable(group, SchedulingRunnable.CLOSE).run();
        assertEquals(0, modbus.readHoldingRegisters(0x30, 1, 1, probe).get().getRegisters().getShort(0));
        assertEquals(0, modbus.readCoils(12, 1, 1, probe).get().getCoilStatus().getByte(0) & 1);
        assertEquals(0xAAAA, modbus.readHoldingRegisters(0x31, 1, 1, probe).get().getRegisters().getUnsignedShort(0));
    }

    @Test
    void timingEndpointsKeepRowsAndTasksInStep() throws Exception {
        MockMvc mvc = MockMvcBuilders.webAppContextSetup(context).build();
        // The add request answers "true" as text and is expected to register both the open and the
        // close task.
        mvc.perform(post("/timing/add").contentType(MediaType.APPLICATION_JSON)
                .content("{\"taskDelegationId\":9001,\"jobStatus\":1,\"openCronExpression\":\"0 0 6 * * ?\",\"closeCronExpression\":\"0 0 18 * * ?\"}"))
                .andExpect(content().string("true"));
        ScheduleSetting added = setting(9001);
        // Built once from the stored row, these keys serve both for the lookups and for the
        // cleanup in finally.
        SchedulingRunnable open = new SchedulingRunnable(added, SchedulingRunnable.OPEN);
        SchedulingRunnable close = new SchedulingRunnable(added, SchedulingRunnable.CLOSE);
        try {
            assertTrue(tasks().containsKey(open) && tasks().containsKey(close));

            mvc.perform(post("/timing/update").contentType(MediaType.APPLICATION_JSON)
                    .content("{\"jobId\":" + added.getJobId() + ",\"taskDelegationId\":9001,\"jobStatus\":1,"
                            + "\"openCronExpression\":\"0 0 7 * * ?\",\"closeCronExpression\":\"0 0 19 * * ?\"}"))
                    .andExpect(content().string("true"));
            // The update has to change the stored row, and the open task must still be found with
            // the same key.
            assertEquals("0 0 7 * * ?", setting(9001).getOpenCronExpression());
            assertTrue(tasks().containsKey(open));

            // Status 0 removes both tasks, and status 1 registers them again.
            mvc.perform(post("/timing/changesStatus/9001/0")).andExpect(content().string("true"));
            assertFalse(tasks().containsKey(open) || tasks().containsKey(close));
            mvc.perform(post("/timing/changesStatus/9001/1")).andExpect(content().string("true"));
            assertTrue(tasks().containsKey(open) && tasks().containsKey(close));

            // The first delete removes the row and both tasks; repeating it finds nothing and
            // answers "false".
            mvc.perform(post("/timing/del/9001")).andExpect(content().string("true"));
            assertFalse(tasks().containsKey(open) || tasks().containsKey(close));
            mvc.perform(post("/timing/del/9001")).andExpect(content().string("false"));
        } finally {
            // Cleanup runs even after a failed assertion, so a later run that adds 9001 again
            // starts with no leftover row or task.
            registrar.removeCronTask(open);
            registrar.removeCronTask(close);
            new ScheduleSetting().delete(new QueryWrapper<ScheduleSetting>().eq("task_delegation_id", 9001));
        }
    }

    @Test
    void anUpdateKeepsTheCreationTimeAndTheFieldsItLeavesOut() throws Exception {
        MockMvc mvc = MockMvcBuilders.webAppContextSetup(context).build();
        mvc.perform(post("/timing/add").contentType(MediaType.APPLICATION_JSON)
                .content("{\"taskDelegationId\":9002,\"jobStatus\":1,\"openCronExpression\":\"0 0 6 * * ?\",\"closeCronExpression\":\"0 0 18 * * ?\"}"))
                .andExpect(content().string("true"));
        // Backdates create_time directly in the table, so an update that reset it would no longer
        // match.
        new ScheduleSetting().update(new UpdateWrapper<ScheduleSetting>().set("create_time", "2020-01-01 00:00:00").eq("task_delegation_id", 9002));
        ScheduleSetting added = setting(9002);
        SchedulingRunnable open = new SchedulingRunnable(added, SchedulingRunnable.OPEN);
        SchedulingRunnable close = new SchedulingRunnable(added, SchedulingRunnable.CLOSE);
        try {
            // The body sets only jobId and the open cron. The creation time, the close cron, the
            // status and the delegation id must all survive the update.
            mvc.perform(post("/timing/update").contentType(MediaType.APPLICATION_JSON)
                    .content("{\"jobId\":" + added.getJobId() + ",\"openCronExpression\":\"0 0 7 * * ?\"}"))
                    .andExpect(content().string("true"));
            ScheduleSetting updated = setting(9002);
            assertEquals(added.getCreateTime(), updated.getCreateTime());
            assertEquals("0 0 7 * * ?", updated.getOpenCronExpression());
            // Both tasks remain registered after the partial update.
            assertTrue(tasks().containsKey(open) && tasks().containsKey(close));
        } finally {
            registrar.removeCronTask(open);
            registrar.removeCronTask(close);
            new ScheduleSetting().delete(new QueryWrapper<ScheduleSetting>().eq("task_delegation_id", 9002));
        }
    }
}
