package com.adventnet.me.opmanager.ipsla;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

/** The IP SLA video operation tool: its sample operation has no device or target, and each refused input is reported. */
class VideoBeanToolTest
{
    @Test
    void reportsEachRefusedInput() throws Exception
    {
        Logger log = Logger.getLogger("com.adventnet.netflow");
        List<String> lines = new ArrayList<>();
        Handler h = new Handler() {
            public void publish(LogRecord r) { lines.add(r.getMessage()); }
            public void flush() { }
            public void close() { }
        };
        log.addHandler(h);
        log.setLevel(Level.FINER);
        try {
            VideoBean.main(new String[0]);
        } finally {
            log.removeHandler(h);
        }
        assertEquals(List.of("err0:1", "err1:2"), lines);
    }
}
