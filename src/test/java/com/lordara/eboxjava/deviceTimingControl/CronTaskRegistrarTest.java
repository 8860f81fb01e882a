package com.lordara.eboxjava.deviceTimingControl;

import com.lordara.eboxjava.deviceTimingControl.config.CronTaskRegistrar;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;

import static org.junit.jupiter.api.Assertions.assertEquals;

class CronTaskRegistrarTest {

    /**
     * A task whose equality is a key, like SchedulingRunnable's (group and open/close).
     */
    private static final class Counting implements Runnable {
        private final String key;
        private final AtomicInteger runs;

        Counting(String key, AtomicInteger runs) {
            this.key = key;
            this.runs = runs;
        }

        @Override
        public void run() {
            runs.incrementAndGet();
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Counting && ((Counting) o).key.equals(key);
        }

        @Override
        public int hashCode() {
            return key.hashCode();
        }
    }

    @Test
    void anEqualTaskReplacesTheOldOneAndRemoveAndDestroyCancel() throws Exception {
        ThreadPoolTaskScheduler scheduler = new ThreadPoolTaskScheduler();
        scheduler.initialize();
        CronTaskRegistrar registrar = new CronTaskRegistrar(scheduler);
        AtomicInteger first = new AtomicInteger();
        AtomicInteger second = new AtomicInteger();
        AtomicInteger other = new AtomicInteger();
        try {
            registrar.addCronTask(new Counting("a", first), "* * * * * ?");
            registrar.addCronTask(new Counting("a", second), "* * * * * ?");
            registrar.addCronTask(new Counting("b", other), "* * * * * ?");
            Thread.sleep(2500);
            assertEquals(0, first.get());
            assertEquals(true, second.get() >= 2);

            registrar.removeCronTask(new Counting("a", null));
            registrar.destroy();
            int secondRuns = second.get();
            int otherRuns = other.get();
            Thread.sleep(1500);
            assertEquals(secondRuns, second.get());
            assertEquals(otherRuns, other.get());

            // still usable after destroy
            registrar.addCronTask(new Counting("a", first), "* * * * * ?");
            Thread.sleep(1500);
            assertEquals(true, first.get() >= 1);
        } finally {
            registrar.destroy();
            scheduler.shutdown();
        }
    }
}
