package com.selranix.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.concurrent.atomic.AtomicInteger;

public class TimeoutTriggerTest {
    @Test
    public void runsOnceAfterTheTimeAndRunRestartsTheCount() throws Exception {
        AtomicInteger done = new AtomicInteger();
        TimeoutTrigger trigger = new TimeoutTrigger(1000) {
            @Override
            public void toDo() {
                done.incrementAndGet();
            }
        };
        Thread counting = new Thread(trigger);
        counting.start();
        Thread.sleep(600);
        trigger.run();  // returns at once: the counting thread starts its count again
        Thread.sleep(600);
        assertEquals(0, done.get());
        counting.join(3000);
        assertEquals(1, done.get());
    }
}
