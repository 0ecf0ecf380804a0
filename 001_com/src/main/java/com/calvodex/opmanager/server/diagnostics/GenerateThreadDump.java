package com.calvodex.opmanager.server.diagnostics;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.PureUtils;

import java.io.File;
import java.io.FileWriter;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Writes thread dumps of the server JVM into logs/threaddumps, one file a dump.
 */
public class GenerateThreadDump {

    private static GenerateThreadDump instance = null;

    public static synchronized GenerateThreadDump getInstance() {
        if (instance == null) {
            instance = new GenerateThreadDump();
        }
        return instance;
    }

    public File getDumpDir() {
        return new File(PureUtils.rootDir, "logs" + File.separator + "threaddumps");
    }

    /** One thread dump; returns the file name, or null when it could not be written. */
    public String generate() {
        return dump("");
    }

    /** count dumps, interval seconds apart; returns the names of the files written. */
    public List generate(int count, int interval) {
        return generate(count, interval, 0);
    }

    /**
     * count dumps, interval seconds apart, with the reason code in each dump's header (1: data
     * collection fell behind); returns the names of the files written.
     */
    public synchronized List generate(int count, int interval, int reason) {
        List<String> files = new ArrayList<String>();
        for (int i = 0; i < count; i++) {
            String name = dump(reason == 0 ? "" : "reason=" + reason + " ");
            if (name != null) {
                files.add(name);
            }
            if (i < count - 1) {
                try {
                    Thread.sleep(interval * 1000L);
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
        return files;
    }

    private String dump(String header) {
        File dir = getDumpDir();
        dir.mkdirs();
        String stamp = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss-SSS").format(new Date());
        File file = new File(dir, "threaddump_" + stamp + ".txt");
        try (FileWriter w = new FileWriter(file)) {
            w.write("Thread dump " + header + "at " + new Date() + "\n\n");
            for (ThreadInfo ti : ManagementFactory.getThreadMXBean().dumpAllThreads(true, true)) {
                w.write(ti.toString());
            }
            OpManagerLogger.printLog(3, "Thread dump written to " + file);
            return file.getName();
        } catch (Exception e) {
            OpManagerLogger.printErr(2, "Cannot write thread dump " + file, e);
            return null;
        }
    }
}
