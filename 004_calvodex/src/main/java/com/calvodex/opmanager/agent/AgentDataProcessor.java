/*
 * Feeds agent data files from a received directory, one at a time, to AgentDetailsUtil.processData
 * on one consumer thread. run takes paths from collectedData while dataAvailableToProcess is set,
 * then clears the flag and waits on waitForFiles. processLeftOverFiles queues files already in the
 * received directory, sets the flag and notifies. A second thread, started when the singleton is
 * built, appends hourly counts of processed and failed files to a text file and resets both
 * counters.
 */
package com.calvodex.opmanager.agent;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.PureUtils;
import com.calvodex.opmanager.agent.utils.AgentDetailsUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.ConcurrentLinkedQueue;

public class AgentDataProcessor implements Runnable {
    private static AgentDataProcessor processor = null;
    /**
     * Volatile so the consumer loop sees it when another thread sets it; it must be set before
     * waitForFiles is notified, or the woken loop goes straight back to waiting.
     */
    public static volatile boolean dataAvailableToProcess = false;
    public static ConcurrentLinkedQueue collectedData = new ConcurrentLinkedQueue();
    public static Object waitForFiles = new Object();
    /**
     * Counters for the current hour; ProcessRateFinder reads them and resets them to zero after
     * each line it writes.
     */
    public static volatile int processedFileCount = 0;
    public static volatile int processingFailedCount = 0;

    public static synchronized AgentDataProcessor getInstance() {
        if (processor == null) {
            processor = new AgentDataProcessor();
        }
        return processor;
    }

    /**
     * Reached only through getInstance, so one rate-logging thread is started for the singleton.
     */
    private AgentDataProcessor() {
        this.createDataProcessingDirectories();
        Thread th = new Thread(new ProcessRateFinder(), "Thread to analyze processing rate of Data Files");
        th.start();
    }

    private void createDataProcessingDirectories() {
        try {
            String srcFile;
            File inputFile;
            String destFile;
            File outputFile;
            srcFile = PureUtils.rootDir + File.separator + "agent" + File.separator + "data" + File.separator + "received";
            inputFile = new File(srcFile);
            if (!inputFile.exists()) {
                inputFile.mkdirs();
            }
            destFile = PureUtils.rootDir + File.separator + "agent" + File.separator + "data" + File.separator + "extracted" + File.separator + "data";
            outputFile = new File(destFile);
            if (!outputFile.exists()) {
                outputFile.mkdirs();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void run() {
        while (true) {
            if (dataAvailableToProcess) {
                String fileName = (String)collectedData.poll();
                if (fileName != null) {
                    // Handles one path per pass, then loops back to poll without waiting.
                    AgentDetailsUtil.getInstance().processData(fileName);
                    continue;
                }
                OpManagerLogger.printLog(4, "making dataAvailableToProcess false");
                // Cleared only after poll finds the queue empty, so the next pass reaches the
                // wait.
                dataAvailableToProcess = false;
                continue;
            }
            try {
                synchronized (waitForFiles) {
                    OpManagerLogger.printLog(4, "going to wait for dataAvailableToProcess Thread-" + Thread.currentThread().getId());
                    // Ends only on a notify of waitForFiles; the flag is then checked again.
                    waitForFiles.wait();
                }
            }
            catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    public void processLeftOverFiles() {
        try {
            File tmpDir = new File(PureUtils.rootDir + File.separator + "agent" + File.separator + "data" + File.separator + "received");
            // With no received directory there are no leftover files, so the directories are
            // created and the method returns.
            if (!tmpDir.exists()) {
                this.createDataProcessingDirectories();
                return;
            }
            File[] fileList = tmpDir.listFiles();
            // The first file is queued and the consumer woken right away, so processing starts
            // while the rest are queued. For example, with three files, the first is sent with its
            // own notify and the other two follow before a second notify.
            if (fileList.length > 0) {
                dataAvailableToProcess = true;
                File fName = fileList[0];
                collectedData.offer(fName.getCanonicalPath());
                synchronized (waitForFiles) {
                    OpManagerLogger.printLog(4, "Going to notify threads waiting on waitForFiles");
                    waitForFiles.notifyAll();
                }
            }
            for (int j = 1; j < fileList.length; ++j) {
                File fName = fileList[j];
                OpManagerLogger.printLog(4, "File " + fName + " is added");
                collectedData.offer(fName.getCanonicalPath());
                dataAvailableToProcess = true;
            }
            if (dataAvailableToProcess) {
                synchronized (waitForFiles) {
                    OpManagerLogger.printLog(4, "Going to notify threads waiting on waitForFiles");
                    waitForFiles.notifyAll();
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void shutdown() {
        try {
            OpManagerLogger.printLog(4, "AgentDataProcessor shutdown");
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    static class ProcessRateFinder
    implements Runnable {
        ProcessRateFinder() {
        }

        @Override
        public void run() {
            boolean addHeader = false;
            // The header is added only if the file did not exist when this thread started, and
            // then only above the first hourly line.
            File file = new File(PureUtils.rootDir + File.separator + "agent" + File.separator + "DataFileProcessingRate.txt");
            if (!file.exists()) {
                addHeader = true;
            }
            do {
                try {
                    // 3600000 ms, one hour between lines.
                    Thread.sleep(3600000L);
                }
                catch (Exception e) {
                    OpManagerLogger.printErr(4, "Ignore this error", e);
                }
                FileOutputStream fos = null;
                try {
                    fos = new FileOutputStream(file, true);
                    if (addHeader) {
                        fos.write("Date&Time\t\t\t\tProcessed\t\tFailed\n".getBytes());
                        addHeader = false;
                    }
                    SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
                    // Each line holds a dd.MM.yyyy HH:mm:ss timestamp, then the processed count
                    // and the failed count, separated by two tabs.
                    fos.write((dateFormat.format(new Date()) + "\t\t" + processedFileCount + "\t\t" + processingFailedCount + "\n").getBytes());
                    fos.close();
                    // Counters are reset only after a successful write; if the write fails they
                    // keep counting into the next hour's line.
                    processedFileCount = 0;
                    processingFailedCount = 0;
                }
                catch (Exception e) {
                    e.printStackTrace();
                    try {
                        if (fos == null) continue;
                        fos.close();
                    }
                    catch (Exception closeError) {
                        OpManagerLogger.printErr(4, "Ignore this error", closeError);
                    }
                    continue;
                }
                catch (Throwable throwable) {
                    try {
                        if (fos != null) {
                            fos.close();
                        }
                    }
                    catch (Exception closeError) {
                        OpManagerLogger.printErr(4, "Ignore this error", closeError);
                    }
                    // Errors that are not an Exception close the stream and are rethrown, which
                    // ends this logging thread.
                    throw throwable;
                }
                try {
                    if (fos == null) continue;
                    fos.close();
                }
                catch (Exception closeError) {
                    OpManagerLogger.printErr(4, "Ignore this error", closeError);
                }
            } while (true);
        }
    }
}
