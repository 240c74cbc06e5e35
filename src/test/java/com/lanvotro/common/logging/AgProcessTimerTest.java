package com.lanvotro.common.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import org.junit.Test;

import com.lanvotro.common.diagnostics.Diagnostics;
import com.lanvotro.common.types.ClassName;

public class AgProcessTimerTest {
    static {
        System.setProperty("lanvotro.dumptimes", "on");
        System.setProperty("lanvotro.dumptimes.threshold", "0");
    }

    private static List messages() {
        final List messages = new ArrayList();
        AgProcessTimer.getLogger().addHandler(new Handler() {
            public void publish(LogRecord r) { messages.add(r.getMessage()); }
            public void flush() { }
            public void close() { }
        });
        return messages;
    }

    private static void run(AgProcessTimer timer, long millis) throws InterruptedException {
        timer.start();
        Thread.sleep(millis);
        timer.stop();
    }

    @Test
    public void namedTimerLogsItsTotals() throws Exception {
        List messages = messages();
        AgProcessTimer timer = AgProcessTimer.get("build", false);
        run(timer, 15);
        run(timer, 15);
        timer.log();
        assertEquals(1, messages.size());
        String msg = (String) messages.get(0);
        assertTrue(msg, msg.matches("Total time for build \\d+ ms over 2 cycles, min \\d+ ms, max \\d+ ms, average [\\d.]+"));
        assertEquals(timer.getNetTime(), Diagnostics.getKey("timer.build.total", ClassName.get("Unknown")).getValue().toNumber(), 0);
        assertTrue(Diagnostics.getKey("timer.build.min", ClassName.get("Unknown")).getValue().toNumber() >= 15);
        assertTrue(AgProcessTimer.get("build", false) == timer);
    }

    @Test
    public void subTimerRecordsUnderItsClass() throws Exception {
        List messages = messages();
        AgProcessTimer timer = AgProcessTimer.create("load", true);
        timer.start();
        AgProcessTimer sub = timer.createSubProcess("com.example.Foo");
        run(sub, 12);
        timer.stop();
        timer.log();
        assertEquals("load:com.example.Foo", sub.getNameOfProcess());
        assertTrue(Diagnostics.getKey("timer.load.total", ClassName.get("com.example.Foo")).getValue().toNumber() >= 12);
        assertTrue(messages.toString(), ((String) messages.get(1)).startsWith("Started load:com.example.Foo "));
        assertTrue(messages.toString(), ((String) messages.get(messages.size() - 1)).matches("Total time for load subprocesses \\d+ ms"));
    }
}
