package com.lordara.eboxjava;

import com.lordara.eboxjava.modbus.Bootstrap;
import com.lordara.eboxjava.modbus.ModbusInfoManager;

import java.util.Observer;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The whole context as the program starts it (hosts and the ws/platform stand-ins up, see .ci/run).
 */
@SpringBootTest
class EboxJavaApplicationTests {

    @Autowired
    private Bootstrap bootstrap;

    @Autowired
    private ModbusInfoManager modbusInfoManager;

    @Test
    void startRefreshesConfigAndTellsObservers() {
        // the poller (Transmitter) observes the manager from the start
        assertTrue(modbusInfoManager.countObservers() > 0);
        AtomicBoolean told = new AtomicBoolean();
        Observer observer = (o, arg) -> told.set(true);
        modbusInfoManager.addObserver(observer);
        try {
            bootstrap.start();
        } finally {
            modbusInfoManager.deleteObserver(observer);
        }
        assertTrue(told.get());
    }
}
