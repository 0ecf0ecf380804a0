/*
 * Manages JVM heap sizing for recovery after an out-of-memory error. The singleton's constructor
 * detects the OS, prunes old dump files, reads the current -Xmx/-Xms from the running JVM's
 * arguments, reads physical RAM and derives a maximum and a proposed new heap, all stored in
 * static fields. updateHeapSize or updateJvmHeapSize then rewrite the -Xmx option in the start
 * script and, after that succeeds, wrapper.java.maxmemory in wrapper.conf, keeping a "_backUp"
 * copy and restoring it when a rewrite throws. restartOpManagerServer restarts the server so the
 * new settings take effect, either through the service wrapper or through a console shutdown.
 */
package com.calvodex.opmanager.server.diagnostics;

import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.me.opmanager.server.util.OpmCommonUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.admin.ShutDownServer;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.tanukisoftware.wrapper.WrapperManager;

public class OOMErrorUtil {

    /**
     * volatile lets the double-checked locking in getInstance publish a fully built instance to
     * other threads.
     */
    private static volatile OOMErrorUtil oomErrUtil = null;

    private String wrapperFile = PureUtils.rootDir + File.separator + "conf" + File.separator + "wrapper.conf";
    private String scriptFile = FileConstants.BIN_DIR + "run.bat";
    /**
     * All heap values are in MB; -1 means the value was not found in the JVM arguments.
     */
    private static int prevJvmHeap = -1;
    private static int prevJvmMinHeap = -1;
    private static int currConfJvmHeap = -1;
    private static int newJvmHeap = -1;
    private static int maxJvmHeap = -1;
    /**
     * Fallback of 4096 MB, kept when the RAM query fails.
     */
    private static int systemRAMMemory = 4096;
    private static boolean restartOnOOME = false;

    private boolean isWinServer;
    private boolean is64Bit;

    public static OOMErrorUtil getInstance() {
        if (oomErrUtil == null) {
            synchronized (OOMErrorUtil.class) {
                oomErrUtil = oomErrUtil == null ? new OOMErrorUtil() : oomErrUtil;
            }
        }
        return oomErrUtil;
    }

    private OOMErrorUtil() {
        // isWinServer must be set before initOOMEParams, because getSystemRAMSize chooses its
        // command from it.
        String osName = System.getProperty("os.name").toLowerCase();
        isWinServer = osName.startsWith("win") ? true : false;

        scriptFile = isWinServer ? scriptFile : FileConstants.BIN_DIR + "run.sh";
        initOOMEParams();
    }

    /**
     * The order matters: heap and RAM must be read before maxJvmHeap is computed, and maxJvmHeap
     * must exist before calculateNewJvmHeap uses it.
     */
    private void initOOMEParams() {
        //Unwanted Dump Files
        deleteUnwantedDumps("dump", "hprof");
        deleteUnwantedDumps("dump", "txt");
        deleteUnwantedDumps("bin", "hprof");

        String jvm = System.getProperty("sun.arch.data.model").trim();
        is64Bit = jvm.equals("64") ? true : false;
        //Get JVM heap
        readPreviousJvmHeap();
        //get System RAM Memory
        getSystemRAMSize();

        // On 64-bit JVMs 1024 MB of RAM is left for everything else, so 8192 MB of RAM gives a
        // 7168 MB cap; 32-bit JVMs are capped at 3072 MB.
        maxJvmHeap = is64Bit ? ( systemRAMMemory - 1024 ) : 3 * 1024;
        calculateNewJvmHeap();
    }

    /**
     * Keeps only the newest dumps in AIM_ROOT/dir with the given extension: 5 in general and 2
     * under "bin".
     */
    void deleteUnwantedDumps(final String dir, final String ext) {
        File dirFiles = new File(NmsUtil.AIM_ROOT + File.separator + dir);
        try {
            File[] files = dirFiles.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String fileName) {
                    return fileName.endsWith("." + ext);
                }
            });

            if (files == null || files.length == 0) {
                return;//Nothing to do
            }

            // Sorting by last-modified time puts the oldest files first, so the loop deletes from
            // the front.
            Arrays.sort(files, new Comparator<File>() {
                public int compare(File f1, File f2) {
                    return Long.valueOf(f1.lastModified()).compareTo(Long.valueOf(f2.lastModified()));
                }
            });

            int numOfFiles = files.length;
            int filesToBeKept = "bin".equals(dir) ? 2 : 5;
            // Deleting old files
            for (int i = 0; i < numOfFiles - filesToBeKept; i++) {
                String fileName = files[i].getName();
                OpManagerLogger.printLog(1, "OOMErrorUtil :::: Deleting  " + fileName);
                files[i].delete();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Only lowercase-m megabyte forms match, for example -Xmx2048m gives 2048; if several
     * arguments match, the last one wins.
     */
    Integer readPreviousJvmHeap() {
        try {
            RuntimeMXBean memMXBean = ManagementFactory.getRuntimeMXBean();
            List<String> jvmArgs = memMXBean.getInputArguments();
            Pattern p = Pattern.compile("Xmx(\\d+)m");
            Pattern p1 = Pattern.compile("Xms(\\d+)m");
            for (String jvmArg : jvmArgs) {
                Matcher m = p.matcher(jvmArg);
                Matcher m1 = p1.matcher(jvmArg);
                if (m.find()) {
                    prevJvmHeap = Integer.parseInt(m.group(1));
                    currConfJvmHeap = prevJvmHeap;
                }
                if(m1.find()) {
                    prevJvmMinHeap = Integer.parseInt(m1.group(1));
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return prevJvmHeap;
    }

    /**
     * Output lines are concatenated without separators before parsing, so the value is searched
     * for in one joined string.
     */
    Integer getSystemRAMSize() {
        String cmdToExecute = null;
        try {
            if (isWinServer) {
                String fileToExecute = com.adventnet.nms.util.FileConstants.CONF_APPLICATION_DIR + "scripts" + File.separator + "memory.vbs";
                cmdToExecute = "cscript //Nologo \"" + fileToExecute + "\" localhost";
            } else {
                cmdToExecute = "grep -E MemTotal /proc/meminfo";
            }
            Process p = Runtime.getRuntime().exec(cmdToExecute);
            BufferedReader scriptOutput = new BufferedReader(new InputStreamReader(p.getInputStream()));

            String s = null;
            StringBuilder outputBuf = new StringBuilder();
            while ((s = scriptOutput.readLine()) != null) {
                outputBuf.append(s);
            }

            String outValue = outputBuf.toString();
            if (isWinServer) {
                // The digits that follow the 14-character label "PhysicalMemory" are taken and
                // divided by 1024.
                int startIndex = outValue.indexOf("PhysicalMemory");
                int endIndex = outValue.length();
                try {
                    String tempString = outValue.trim().substring(startIndex + 14, endIndex).trim();
                    Pattern ptrn = Pattern.compile("\\d*");
                    Matcher mat = ptrn.matcher(tempString);
                    mat.find();
                    tempString = mat.group();
                    systemRAMMemory = Integer.parseInt(tempString) / 1024;
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else {
                // A line like "MemTotal:  16318464 kB" becomes "16318464", and 16318464 / 1024 =
                // 15936 MB.
                outValue = outValue.substring(outValue.indexOf(":") + 1).trim().toLowerCase();
                int tmpIdx;
                outValue = ((tmpIdx = outValue.indexOf("kb")) != -1) ? outValue.substring(0, tmpIdx) : outValue;
                systemRAMMemory = Integer.parseInt(outValue.trim()) / 1024;
            }
        } catch (Exception ex) {
            OpManagerLogger.printLog(1, "OOMErrorUtil :::: Error while getting system RAM memory::::" + ex.getMessage());
        }

        return systemRAMMemory;
    }

    /**
     * Proposes 1024 MB more than the current -Xmx, capped at maxJvmHeap: with a 7168 MB cap, 2048
     * gives 3072 and 6656 gives 7168 rather than 7680. A current heap already at or above the cap
     * yields the cap.
     */
    Integer calculateNewJvmHeap() {
        try {
            OpManagerLogger.printLog(1, "OOMErrorUtil :::: Previous Configured Jvm HeapSize " + prevJvmHeap + "MB");
            OpManagerLogger.printLog(1, "OOMErrorUtil :::: Max Jvm HeapSize In MB " + maxJvmHeap + "MB");
            OpManagerLogger.printLog(1, "OOMErrorUtil :::: RAM Size In MB " + systemRAMMemory + "MB");

            if (prevJvmHeap < maxJvmHeap) {
                int memSize = prevJvmHeap + 1 * 1024;
                memSize = memSize > maxJvmHeap ? maxJvmHeap : memSize;
                newJvmHeap = memSize;
            } else {
                newJvmHeap = maxJvmHeap;
            }
            OpManagerLogger.printLog(1, "OOMErrorUtil :::: New Jvm HeapSize " + newJvmHeap + "MB");

        } catch (Exception ex) {
            ex.printStackTrace();
            newJvmHeap = prevJvmHeap;
        }
        return newJvmHeap;
    }
    
    public int getJvmMinHeap() {
        return prevJvmMinHeap;
    }

    public Properties getHeapSizeValues() {
        Properties props = new Properties();
        props.setProperty("prevJvmHeap", prevJvmHeap + "");
        props.setProperty("newJvmHeap", newJvmHeap + "");
        props.setProperty("currConfJvmHeap", currConfJvmHeap + "");
        props.setProperty("prevJvmMinHeap", prevJvmMinHeap + "");
        // jvmMinHeap and prevJvmMinHeap both carry the -Xms value read at startup.
        props.setProperty("jvmMinHeap", prevJvmMinHeap + "");
        props.setProperty("jvmMaxHeap", maxJvmHeap + "");
        return props;
    }

    /**
     * null or -1 means no explicit size was requested, so a recalculated size is used instead.
     */
    public boolean updateHeapSize(Integer newJvmHeapSize) {
        newJvmHeap = (newJvmHeapSize != null && newJvmHeapSize != -1) ? newJvmHeapSize : calculateNewJvmHeap();
        return updateJvmHeapSize();
    }
    
    public boolean isValidNewJvmHeap(int jvmHeapVal) {
        return (prevJvmMinHeap < newJvmHeap && newJvmHeap <= maxJvmHeap);
    }

    /**
     * Returns false when the new size is below -Xms or above the cap, and true without editing
     * anything when the current heap already reached the cap.
     */
    public boolean updateJvmHeapSize() {
        boolean isUpdated = false;
        try {
            if(prevJvmMinHeap > newJvmHeap || newJvmHeap > maxJvmHeap) {
                return Boolean.FALSE;
            }
            if (prevJvmHeap >= maxJvmHeap) {
                return true;
            }

            if (newJvmHeap <= maxJvmHeap && prevJvmHeap < maxJvmHeap) {
                String containsStr = "-Xmx";
                String replaceStr = "-Xmx" + newJvmHeap + "m";
                // The script is edited first; wrapper.conf is only touched if that succeeded, so
                // the wrapper is never ahead of the script.
                isUpdated = updateJvmHeapSizeInFile(scriptFile, false, containsStr, replaceStr);
                if (isUpdated) {
                    OpManagerLogger.printLog(1, "OOMErrorUtil :::: Jvm Heap memory " + "-Xmx" + newJvmHeap + "m" + " updated in " + scriptFile);
                } else {
                    OpManagerLogger.printLog(1, "OOMErrorUtil :::: Jvm Heap memory updation failed " + "-Xmx" + newJvmHeap + "m" + " in " + scriptFile);
                }
                if (isUpdated) {
                    isUpdated = false;
                    containsStr = "wrapper.java.maxmemory";
                    replaceStr = "wrapper.java.maxmemory=" + newJvmHeap;
                    isUpdated = updateJvmHeapSizeInFile(wrapperFile, true, containsStr, replaceStr);
                    if (isUpdated) {
                        OpManagerLogger.printLog(1, "OOMErrorUtil :::: Jvm Heap memory " + "wrapper.java.maxmemory" + "=" + newJvmHeap + "updated in " + wrapperFile);
                    } else {
                        OpManagerLogger.printLog(1, "OOMErrorUtil :::: Jvm Heap memory updation failed " + "wrapper.java.maxmemory" + "=" + newJvmHeap + "in " + wrapperFile);
                    }
                }

                // currConfJvmHeap and OpManagerUtil.jvmConf change only when both files were
                // written; the method still returns true below once the edit was attempted.
                if (isUpdated) {
                    currConfJvmHeap = newJvmHeap;
                    OpManagerUtil.jvmConf = Boolean.TRUE;
                }
                return true;
            } else {
                OpManagerLogger.printLog(1, "OOMErrorUtil :::: Jvm Heap memory already reached its Max value:::: newJVMHeapSize :" + newJvmHeap);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return isUpdated;
    }

    /**
     * Every line containing containsStr is rewritten; the whole file is rebuilt in memory and
     * written back with "\n" line endings.
     */
    private boolean updateJvmHeapSizeInFile(String fileName, boolean isWrapper, String containsStr, String replaceStr) {
        FileReader inputFileReader = null;
        boolean toRet = false;
        try {
            // The "_backUp" copy taken here is what revertFile restores if reading or writing
            // throws.
            backUpFile(fileName);
            File processFile = new File(fileName);
            String inLine = null;
            int startIndex = 0, endIndex = 0;
            inputFileReader = new FileReader(processFile);
            BufferedReader reader = new BufferedReader(inputFileReader);
            StringBuilder wholeLines = new StringBuilder();
            while ((inLine = reader.readLine()) != null) {
                if (inLine.contains(containsStr)) {
                    // In wrapper.conf the whole line is replaced, for example by
                    // "wrapper.java.maxmemory=3072".
                    if (isWrapper) {
                        inLine = replaceStr;
                    } else {
                        int totalLen = inLine.length();
                        startIndex = inLine.indexOf("-Xmx");
                        // Searching from startIndex + 3 skips the "m" inside "-Xmx", so "-Xmx2048m
                        // -Dx" becomes "-Xmx3072m -Dx".
                        endIndex = inLine.indexOf("m", startIndex + 3);
                        inLine = inLine.substring(0, startIndex) + replaceStr + inLine.substring(endIndex + 1, totalLen);
                    }
                }
                wholeLines.append(inLine).append("\n");
            }

            reader.close();
            FileWriter outFileWriter = new FileWriter(processFile);
            outFileWriter.write(wholeLines.toString());
            outFileWriter.close();
            toRet = true;
        } catch (Exception ex) {
            ex.printStackTrace();
            revertFile(fileName);
        }
        return toRet;
    }

    public boolean getRestartFlag() {
        // Reads the RESTART_ON_OOME system setting; only the exact string "true" enables it.
        return "true".equals(OpManagerServerUtil.getSystemSettings().get("RESTART_ON_OOME"));
    }
    
    public void restartOpManagerServer() {
        try {
            String isService = System.getProperty("com.adventnet.me.opmanager.service");
            // The com.adventnet.me.opmanager.service property decides between a service wrapper
            // restart and a console-mode shutdown with restart.
            if ("true".equals(isService)) {
                try {
                    OpManagerLogger.printLog(1, "OOMErrorUtil :::: Restarting OpManager  in Service Mode");
                    WrapperManager.restart();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else {
                OpManagerLogger.printLog(1, "OOMErrorUtil :::: Restarting OpManager  in Console Mode");
                new ShutDownServer().shutDownNMSServer(true, 121);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Overwrites any earlier backup with the current file contents.
     */
    private boolean backUpFile(String fileName) {
        String backupFileAppend = "_backUp";
        try {
            OpmCommonUtil.copyFile(fileName, fileName + backupFileAppend, true);
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    private boolean revertFile(String fileName) {
        String backupFileAppend = "_backUp";
        try {
            OpmCommonUtil.copyFile(fileName + backupFileAppend, fileName, true);
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Sets -XX:MaxPermSize to 1536m in the script and, on Windows, in wrapper.conf too, but only
     * after the script edit succeeded.
     */
    public boolean updateJvmPermSize() {
        boolean isUpdated = false;
        try {
            String containsStr = "-XX:MaxPermSize=";
            String replaceStr = "-XX:MaxPermSize=" + 1536 + "m";
            isUpdated = updateJvmPermSizeInFile(scriptFile, false, containsStr, replaceStr);

            if (isWinServer && isUpdated) {
                String containsString = "-XX:MaxPermSize=";
                String replaceString = "-XX:MaxPermSize=" + 1536 + "m";
                isUpdated = updateJvmPermSizeInFile(wrapperFile, true, containsString, replaceString);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return isUpdated;
    }

    private boolean updateJvmPermSizeInFile(String fileName, boolean isWrapper, String containsStr, String replaceStr) {
        FileReader inputFileReader = null;
        boolean toRet = false;
        try {
            File processFile = new File(fileName);

            String inLine = null;
            int startIndex = 0, endIndex = 0;
            inputFileReader = new FileReader(processFile);
            BufferedReader reader = new BufferedReader(inputFileReader);
            StringBuilder wholeLines = new StringBuilder();
           
            String jvmPermSize = "-XX:MaxPermSize=";
            while ((inLine = reader.readLine()) != null) {

                if (inLine.contains(containsStr)) {
                    if (isWrapper) {
                        // In the wrapper file the option runs to the end of the line
                        int total = inLine.length();
                        int start = inLine.indexOf(jvmPermSize);
                        int end = inLine.indexOf("m", start + 3);
                        inLine = inLine.substring(0, start) + replaceStr + inLine.substring(total);
                    } else {
                        int totalLen = inLine.length();
                        startIndex = inLine.indexOf(jvmPermSize);
                        // Searching starts after the option name, so the first "m" found ends the
                        // old value, for example "-XX:MaxPermSize=512m".
                        endIndex = inLine.indexOf("m", startIndex + jvmPermSize.length());
                        inLine = inLine.substring(0, startIndex) + replaceStr + inLine.substring(endIndex + 1, totalLen);
                    }
                }

                wholeLines.append(inLine).append("\n");
            }

            reader.close();
            FileWriter outFileWriter = new FileWriter(processFile);
            outFileWriter.write(wholeLines.toString());
            outFileWriter.close();
            toRet = true;
        } catch (Exception ex) {
            ex.printStackTrace();
            revertFile(fileName);
        }
        return toRet;
    }

}
