/*
 * Posts remote control requests by row id and checks what they leave on the Modbus slave, read
 * back through the modbus-demo service. setUp starts polling if no service is registered, fetches
 * that service and names the station used for the direct reads. Each test first puts the slave
 * into a known state, so only the control request can produce the value read back. The failure
 * test saves a row for a station expected to give no answer, and removes it afterwards.
 */
package com.lordara.eboxjava.api;

import com.lordara.eboxjava.ctrl.SimpleCtrl;
import com.lordara.eboxjava.entity.Station;
import com.lordara.eboxjava.modbus.Bootstrap;
import com.lordara.eboxjava.modbus.ModbusInfoManager;
import com.lordara.eboxjava.modbus.ModbusService;
import com.lordara.eboxjava.service.SimpleCtrlService;

import io.netty.buffer.ByteBuf;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

/**
 * Remote control writes on the Modbus slave stand-in, read back over Modbus.
 */
@SpringBootTest
class RemoteControllerTest {

    @Autowired
    private WebApplicationContext context;

    private MockMvc mvc;

    @Autowired
    private Bootstrap bootstrap;

    @Autowired
    private ModbusInfoManager infoManager;

    @Autowired
    private SimpleCtrlService simpleCtrlService;

    private ModbusService modbus;

    /**
     * A bare Station with only a loop URL set, passed as the station to the direct reads below.
     */
    private final Station probe = new Station();

    @BeforeEach
    void setUp() {
        mvc = MockMvcBuilders.webAppContextSetup(context).build();
        if (infoManager.getModbusServiceMap() == null || infoManager.getModbusServiceMap().isEmpty()) {
            bootstrap.start();
        }
        modbus = (ModbusService) infoManager.getOneService("modbus-demo");
        probe.setLoopUrl("test-probe");
    }

    @Test
    void ioPulsesTheCoilAndEndsReset() throws Exception {
        // The coil is set first, so a reset found at the end comes from the control request and
        // not from the starting state.
        modbus.writeCoils(1, true, 1).get();
        mvc.perform(post("/ctrl/io").param("id", "1"))
                .andExpect(content().contentTypeCompatibleWith("application/json"))
                .andExpect(jsonPath("$.dataType").value("CtrlResponse"))
                .andExpect(jsonPath("$.ctrlResponse.type").value("SUCCESS"));
        ByteBuf coils = modbus.readCoils(1, 1, 1, probe).get().getCoilStatus();
        // The first coil read is held in the lowest bit of the first byte.
        assertEquals(0, coils.getByte(0) & 1);
    }

    @Test
    void commonWritesTheHexValuesFromStartHex() throws Exception {
        // Both registers are zeroed first, so the values 1 and 2 read back must come from the
        // control write.
        modbus.writeSingleRegister(0x14, 0, 1).get();
        modbus.writeSingleRegister(0x15, 0, 1).get();
        mvc.perform(post("/ctrl/common").param("id", "1"))
                .andExpect(jsonPath("$.ctrlResponse.type").value("SUCCESS"));
        ByteBuf registers = modbus.readHoldingRegisters(0x14, 2, 1, probe).get().getRegisters();
        // ByteBuf reads big-endian, and each register is two bytes, so the second register starts
        // at byte 2.
        assertEquals(1, registers.getShort(0));
        assertEquals(2, registers.getShort(2));
    }

    @Test
    void aMissingRowOrAWriteThatGetsNoAnswerGivesFail() throws Exception {
        // With no control row of id 999, the request still answers with a FAIL type rather than an
        // error.
        mvc.perform(post("/ctrl/common").param("id", "999"))
                .andExpect(jsonPath("$.ctrlResponse.type").value("FAIL"));
        SimpleCtrl silent = new SimpleCtrl();
        silent.setServerName("modbus-demo");
        // Station 9 is expected to give no answer on modbus-demo, so the write has to end in FAIL.
        silent.setStationId(9);
        silent.setStartHex("0000");
        silent.setHexValues("00 01");
        simpleCtrlService.save(silent);
        try {
            mvc.perform(post("/ctrl/common").param("id", String.valueOf(silent.getId())))
                    .andExpect(jsonPath("$.ctrlResponse.type").value("FAIL"));
        } finally {
            // The row is removed even if the assertion fails, since this class is not
            // transactional.
            simpleCtrlService.removeById(silent.getId());
        }
    }
}
