/*
 * Handles recovery after an out-of-memory error by working out a larger maximum JVM heap, writing
 * it into the start script and wrapper.conf, emailing an alert and restarting the server. The
 * singleton constructor first prunes old dump files, then reads the running JVM's -Xmx/-Xms
 * arguments, then measures physical RAM, and from these sets a heap cap and a proposed new heap.
 * updateHeapSize and updateJvmHeapSize rewrite the -Xmx token and the wrapper.java.maxmemory line,
 * backing each file up first and copying the backup back when a rewrite throws. All heap and RAM
 * figures are in MB and live in static fields shared by these steps and the HTML mail body.
 */
package com.calvodex.opmanager.server.diagnostics;

import com.adventnet.me.opmanager.rebrand.RebrandingUtil;
import com.adventnet.me.opmanager.server.util.MailServerHandler;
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
     * Lazily created singleton; volatile so that the double-checked locking in getInstance never
     * hands out a partly constructed instance.
     */
    private static volatile OOMErrorUtil oomErrUtil = null; 
    private String wrapperFile = PureUtils.rootDir + File.separator + "conf" + File.separator + "wrapper.conf";
    /**
     * Defaults to the Windows start script; the constructor swaps in run.sh on other operating
     * systems.
     */
    private String scriptFile = FileConstants.BIN_DIR + "run.bat";
    
    /**
     * Values parsed from the JVM arguments, where -1 means no matching argument was found;
     * currConfJvmHeap starts equal to prevJvmHeap and takes the new value only after both files
     * are rewritten.
     */
    private static int prevJvmHeap = -1;
    private static int prevJvmMinHeap = -1;
    private static int currConfJvmHeap = -1;
    private static int newJvmHeap = -1;
    private static int maxJvmHeap = -1;
    /**
     * Kept when RAM detection fails, and then also feeds the 64-bit cap (4096 - 1024 = 3072).
     */
    private static int systemRAMMemory = 4096; // 4 GB default assumed
    private static boolean restartOnOOME = false; 
    private boolean isWinServer = false;
    private boolean is64Bit = false;
    
    /**
     * The unsynchronized null test skips locking once the instance exists, and the second test
     * inside the lock stops two threads from both constructing it; the first call is slow because
     * construction deletes files and launches a process.
     */
    public static OOMErrorUtil getInstance() {
        if (oomErrUtil == null) {
            synchronized(OOMErrorUtil.class) {
                oomErrUtil = oomErrUtil == null ? new OOMErrorUtil() : oomErrUtil;
            }
        }
        return oomErrUtil;
    }    
    
    private OOMErrorUtil() {
        // isWinServer must be set before initOOMEParams runs, because getSystemRAMSize picks its
        // probe command from it.
        String osName = System.getProperty("os.name").toLowerCase();
        isWinServer = osName.startsWith("win");
        this.scriptFile = !isWinServer ? FileConstants.BIN_DIR + "run.sh" : scriptFile;
        initOOMEParams();
    }
    
    /**
     * Order matters: the current heap and the RAM size must be known before maxJvmHeap is derived,
     * and all three before calculateNewJvmHeap.
     */
    private void initOOMEParams(){
        deleteUnwantedDumps("dump", "hprof");
        deleteUnwantedDumps("dump", "txt");
        deleteUnwantedDumps("bin", "hprof");
        String jvm = System.getProperty("sun.arch.data.model").trim();
        this.is64Bit = jvm.equals("64");
        readPreviousJvmHeap();
        getSystemRAMSize();
        // A 64-bit JVM may use all RAM but 1024 MB, so 8192 MB of RAM gives a 7168 MB cap; a
        // 32-bit JVM is capped at 3072 MB whatever the RAM.
        this.maxJvmHeap = this.is64Bit ? this.systemRAMMemory - 1024 : 3072;
        calculateNewJvmHeap();
    }
    
    /**
     * Keeps only the newest files with the given extension under AIM_ROOT/dir by sorting oldest
     * first and deleting the first length-minus-keep entries. For example, 8 .hprof files in dump
     * with 5 kept deletes the 3 oldest; with 3 files the loop bound is negative and nothing is
     * deleted. Errors are printed and swallowed.
     */
    void deleteUnwantedDumps(String dir, final String ext) {
        File dirFiles = new File(NmsUtil.AIM_ROOT + File.separator + dir);
        try {
            File[] files = dirFiles.listFiles(new FilenameFilter() {
                public boolean accept(File dir, String fileName) {
                    return fileName.endsWith("." + ext);
                }
            });
            // listFiles returns null when the directory is missing or unreadable.
            if (files == null || files.length == 0) {
                return;
            }
            Arrays.sort(files, new Comparator<File>() {
                public int compare(File f1, File f2) {
                    return Long.valueOf(f1.lastModified()).compareTo(f2.lastModified());
                }
            });
            int numOfFiles = files.length;
            // The bin directory keeps 2 files and every other directory keeps 5.
            int filesToBeKept = "bin".equals(dir) ? 2 : 5;
            for (int i = 0; i < (numOfFiles - filesToBeKept); i++) {
                String fileName = files[i].getName();
                OpManagerLogger.printLog(1, "OOMErrorUtil :::: Deleting  " + fileName);
                files[i].delete();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Only megabyte-suffixed values match, so an argument such as -Xmx4g leaves the field at -1;
     * when several arguments match, the last one wins.
     */
    Integer readPreviousJvmHeap() {
        try {
            RuntimeMXBean memMXBean = ManagementFactory.getRuntimeMXBean();
            List<String> jvmArgs = memMXBean.getInputArguments();
            // find() is unanchored, so "-Xmx2048m" matches with group 2048 despite the leading
            // dash.
            Pattern p = Pattern.compile("Xmx(\\d+)m");
            Pattern p1 = Pattern.compile("Xms(\\d+)m");
            for (String jvmArg : jvmArgs) {
              Matcher m = p.matcher(jvmArg);
              Matcher m1 = p1.matcher(jvmArg);
              if (m.find()) {
                  this.prevJvmHeap = Integer.parseInt(m.group(1));
                  this.currConfJvmHeap = this.prevJvmHeap;
              }
              if (m1.find()) {
                  this.prevJvmMinHeap = Integer.parseInt(m1.group(1));
              }
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }
        return this.prevJvmHeap;
    }
    
    /**
     * Stores physical RAM in MB in systemRAMMemory and leaves the earlier value (the 4096 default)
     * when the command or parsing fails; the raw figure is treated as kilobytes and divided by
     * 1024.
     */
    Integer getSystemRAMSize() {
        String cmdToExecute = null;
        try {
            if(this.isWinServer) {
                String fileToExecute = FileConstants.CONF_APPLICATION_DIR + "scripts" + File.separator + "memory.vbs";
                cmdToExecute = "cscript //Nologo \"" + fileToExecute + "\" localhost";
            } else {
                cmdToExecute = "grep -E MemTotal /proc/meminfo";
            }
            Process p = Runtime.getRuntime().exec(cmdToExecute);
            BufferedReader scriptOutput = new BufferedReader(new InputStreamReader(p.getInputStream()));
            StringBuilder outputBuf = new StringBuilder();
            String s;
            // Output lines are joined with no separator, so the parsing below sees a single
            // string.
            while ((s = scriptOutput.readLine()) != null) {
                outputBuf.append(s);
            }
            String outValue = outputBuf.toString();
            if(this.isWinServer) {
                // Skips the 14-character label "PhysicalMemory", takes the leading digits of what
                // follows and converts kilobytes to MB.
                int startIndex = outValue.indexOf("PhysicalMemory");
                int endIndex = outValue.length();
                try {
                    String tempString = outValue.trim().substring(startIndex+14, endIndex).trim();
                    // \d* can match an empty string, in which case parseInt throws and the inner
                    // catch keeps the previous RAM value.
                    Pattern ptrn = Pattern.compile("\\d*");
                    Matcher mat = ptrn.matcher(tempString);
                    mat.find();
                    tempString = mat.group();
                    this.systemRAMMemory = Integer.parseInt(tempString)/1024;
                } catch(Exception ex){
                    ex.printStackTrace();
                }
            } else {
                // Takes the text after the colon and strips a "kb" suffix: "MemTotal:
                // 16318060 kB" becomes "16318060", and 16318060 / 1024 gives 15935 MB.
                outValue = outValue.substring(outValue.indexOf(":")+1).trim().toLowerCase();
                int tmpIdx = -1;
                outValue = (tmpIdx = outValue.indexOf("kb")) != -1 ? outValue.substring(0, tmpIdx) : outValue;
                this.systemRAMMemory = Integer.parseInt(outValue.trim())/1024;
            }
        } catch(Exception ex) {
            OpManagerLogger.printLog(1, "OOMErrorUtil :::: Error while getting system RAM memory::::" + ex.getMessage());
        }
        return this.systemRAMMemory;
    }
    
    /**
     * Proposes the current heap plus 1024 MB, clamped to the cap. With a 7168 MB cap, 2048 gives
     * 3072 and 6656 gives 7680, which is clamped to 7168; a heap already at or above the cap gives
     * the cap. When no -Xmx was found (-1), the result is 1023.
     */
    Integer calculateNewJvmHeap() {
        try {
            OpManagerLogger.printLog(1, "OOMErrorUtil :::: Previous Configured Jvm HeapSize " + this.prevJvmHeap + "MB");
            OpManagerLogger.printLog(1, "OOMErrorUtil :::: Max Jvm HeapSize In MB " + this.maxJvmHeap + "MB");
            OpManagerLogger.printLog(1, "OOMErrorUtil :::: RAM Size In MB " + this.systemRAMMemory + "MB");

            if(this.prevJvmHeap < this.maxJvmHeap) {
                int memSize = this.prevJvmHeap + 1024;
                memSize = memSize > this.maxJvmHeap ? this.maxJvmHeap : memSize;
                this.newJvmHeap = memSize;
            } else {
                this.newJvmHeap = this.maxJvmHeap;
             }
             OpManagerLogger.printLog(1, "OOMErrorUtil :::: New Jvm HeapSize " + this.newJvmHeap + "MB");
          } catch(Exception ex) {
            ex.printStackTrace();
            // Falls back to the running heap so that later writes do not change the value.
            this.newJvmHeap = this.prevJvmHeap;
          }
        return this.newJvmHeap;
    }
    
    /**
     * Returns the -Xms value in MB, or -1 when the JVM was started without an MB-suffixed -Xms.
     */
    public int getJvmMinHeap() {
        return this.prevJvmMinHeap;
    }
    
    /**
     * String snapshot for callers; jvmMinHeap and prevJvmMinHeap carry the same -Xms value.
     */
    public Properties getHeapSizeValues() {
        Properties props = new Properties();
        props.setProperty("prevJvmHeap", this.prevJvmHeap+"");
        props.setProperty("newJvmHeap", this.newJvmHeap+"");
        props.setProperty("currConfJvmHeap", this.currConfJvmHeap+"");
        props.setProperty("prevJvmMinHeap", this.prevJvmMinHeap+"");
        props.setProperty("jvmMinHeap", this.prevJvmMinHeap+"");
        props.setProperty("jvmMaxHeap", this.maxJvmHeap+"");
        return props;
    }
    
    /**
     * Null or -1 means "use the default increment"; any other value is stored as given and
     * range-checked only inside updateJvmHeapSize.
     */
    public boolean updateHeapSize(Integer newJvmHeapSize) {
        this.newJvmHeap = (newJvmHeapSize != null && newJvmHeapSize != -1) ? newJvmHeapSize : calculateNewJvmHeap();
        return updateJvmHeapSize();
    }
    
    /**
     * Compares the stored newJvmHeap: it must be strictly above -Xms and no more than the cap,
     * whereas updateJvmHeapSize also accepts a value equal to -Xms.
     */
    public boolean isValidNewJvmHeap(int jvmHeapVal) { 
        return (this.prevJvmMinHeap < this.newJvmHeap && this.newJvmHeap <= this.maxJvmHeap) ? true : false;
    }
    
    
    /**
     * Returns false when newJvmHeap is below -Xms or above the cap, and returns true without
     * writing when the running heap already reaches the cap. Otherwise it rewrites the script and
     * then wrapper.conf and returns true once that branch runs, so success of the writes shows
     * only in currConfJvmHeap and OpManagerUtil.jvmConf.
     */
    public boolean updateJvmHeapSize() {
        boolean isUpdated = false;
        try {
            if (this.prevJvmMinHeap > this.newJvmHeap || this.newJvmHeap > this.maxJvmHeap) {
                return Boolean.FALSE;
            } else if (this.prevJvmHeap >= this.maxJvmHeap) {
                return true;
            } else if (this.newJvmHeap <= this.maxJvmHeap && this.prevJvmHeap < this.maxJvmHeap){
                String containsStr = "-Xmx";
                // Built as a whole token such as "-Xmx3072m", which replaces the old token in
                // place within the script line.
                String replaceStr = "-Xmx" + this.newJvmHeap + "m";
                isUpdated = updateJvmHeapSizeInFile(this.scriptFile, false, containsStr, replaceStr);
                if(isUpdated) {
                    OpManagerLogger.printLog(1, "OOMErrorUtil :::: Jvm Heap memory -Xmx"+this.newJvmHeap + "m updated in " + this.scriptFile);
                } else {
                    OpManagerLogger.printLog(1, "OOMErrorUtil :::: Jvm Heap memory updation failed -Xmx"+this.newJvmHeap + "m in " + this.scriptFile);
                }
                // wrapper.conf is touched only after the script rewrite succeeds, so the wrapper
                // is never moved ahead of the script.
                if(isUpdated){
                    isUpdated = false;
                    containsStr = "wrapper.java.maxmemory";
                    replaceStr = "wrapper.java.maxmemory="+ this.newJvmHeap;
                    isUpdated = updateJvmHeapSizeInFile(this.wrapperFile, true, containsStr, replaceStr);
                    if(isUpdated) {
                        OpManagerLogger.printLog(1, "OOMErrorUtil :::: Jvm Heap memory wrapper.java.maxmemory="+this.newJvmHeap + "updated in " + this.wrapperFile);
                    } else {
                        OpManagerLogger.printLog(1, "OOMErrorUtil :::: Jvm Heap memory updation failed wrapper.java.maxmemory="+this.newJvmHeap + "in " + this.wrapperFile);
                    }
                }
                // The configured heap and the jvmConf flag change only when both files were
                // rewritten.
                if(isUpdated) {
                    this.currConfJvmHeap = this.newJvmHeap;
                    OpManagerUtil.jvmConf = Boolean.TRUE;
                }
                return true;
            } else {
                OpManagerLogger.printLog(1, "OOMErrorUtil :::: Jvm Heap memory already reached its Max value:::: newJVMHeapSize :"+this.newJvmHeap);
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }
        return isUpdated;
    }
    
    
    /**
     * Reads the whole file into memory, replaces every line containing containsStr and writes it
     * back, so every line ends up terminated by "\n". Wrapper lines are replaced outright. In
     * script lines the text from "-Xmx" to the next 'm' is replaced: "java -Xms512m -Xmx2048m -cp
     * x" becomes "java -Xms512m -Xmx3072m -cp x".
     */
    private boolean updateJvmHeapSizeInFile(String fileName, boolean isWrapper, String containsStr, String replaceStr) {
        FileReader inputFileReader = null;
        FileWriter outFileWriter = null;
        File processFile = null;
        BufferedReader reader = null;
        String inLine;
        boolean toRet = false;
        try {
            // Copies to fileName_backUp before any change so that revertFile has a copy to restore
            // if reading or writing throws.
            backUpFile(fileName);
            processFile = new File(fileName);
            inputFileReader = new FileReader(processFile);
            reader = new BufferedReader(inputFileReader);
            StringBuilder wholeLines = new StringBuilder();
            while ((inLine = reader.readLine()) != null) {
                if (inLine.contains(containsStr)) {
                    if(isWrapper) {
                        inLine = replaceStr;
                    } else {
                        int totalLen = inLine.length();
                        int startIndex = inLine.indexOf("-Xmx");
                        // Searching from startIndex + 3 starts at the 'x' of "-Xmx", skipping its
                        // own 'm', so the match is the unit suffix of the size.
                        int endIndex = inLine.indexOf("m", startIndex + 3);
                        inLine = inLine.substring(0, startIndex)+replaceStr+inLine.substring(endIndex+1, totalLen);
                    }
                }
                wholeLines.append(inLine).append("\n");
            }
            // The reader is closed before FileWriter truncates the same file.
            reader.close();
            outFileWriter = new FileWriter(processFile);
            outFileWriter.write(wholeLines.toString());
            outFileWriter.close();
            toRet = true;
        } catch(Exception ex) {
            ex.printStackTrace();
            revertFile(fileName);
        }
        return toRet;
    }
    
    /**
     * Uses mail server 1 when checkMailServer accepts it and otherwise server 2, returning without
     * sending when neither passes. The sender falls back to the rebranding notificationMailId when
     * fromemailid is empty. Plain-text and HTML bodies go to the configured emailid, with
     * threadDumpPath passed through to sendMail.
     */
    public void notifyUser(String threadDumpPath){
        Properties rebrandProps = RebrandingUtil.getInstance().getReabrandPropsFromHeap();
        Properties mailServer = (Properties)NmsUtil.mailServerDetailsHash.get(new Integer(1));
        boolean bool = true;
        try {
            if(!checkMailServer(mailServer)) {
                bool = false;
                mailServer = (Properties) NmsUtil.mailServerDetailsHash.get(2);
            }
            if(!bool && !checkMailServer(mailServer)) {
                return;
            }
            String fromEmail = mailServer.getProperty("fromemailid");
            if (fromEmail == null || fromEmail.equals("")) {
                fromEmail = rebrandProps.getProperty("notificationMailId");
            }
            String productName = rebrandProps.getProperty("productName", "OpManager");
            String sub = "Out Of Memory Error occurred in "+productName+" Service";
            String message = "Out Of Memory Error occurred in "+productName+" Service. Kindly contact "+productName+" Support with Support Information File";
            String toEmailID = mailServer.getProperty("emailid");
            String[] toEmail = new String[] { toEmailID };
            OpManagerUtil.getInstance().sendMail(message, getHtmlMessage(productName), "BOTH", null, sub, toEmail, fromEmail, threadDumpPath);
           
        } catch(Exception ex){
            ex.printStackTrace();
        }
    }
    
    /**
     * Null or empty properties give false; a missing securemode or tlsMode key makes equals throw,
     * which the catch also turns into false. Otherwise the result of
     * MailServerHandler.checkMailServer with the stored settings is returned.
     */
    private boolean checkMailServer(Properties mailServerProps) {
        try {
            if(mailServerProps == null || mailServerProps.isEmpty()){
                return false;
            }
            String server = mailServerProps.getProperty("mailservername");
            String port = mailServerProps.getProperty("mailserverport");
            String user = mailServerProps.getProperty("mailusername");
            String pass = mailServerProps.getProperty("mailpassword");
            boolean isSecureMode = false;
            if ((mailServerProps.getProperty("securemode")).equals("true")) {
                isSecureMode = true;
            }
            boolean isTlsMode = false;
            if ((mailServerProps.getProperty("tlsMode")).equals("true")) {
                isTlsMode = true;
            }
            String time = mailServerProps.getProperty("timeout");
            boolean status = MailServerHandler.checkMailServer(server, port, user, pass, isSecureMode, time, isTlsMode);
            return status;
        } catch(Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }
    
    /**
     * Embeds the RAM, previous heap and new heap fields, so calculateNewJvmHeap or updateHeapSize
     * should run first for the mail to show current figures.
     */
    private String getHtmlMessage(String productName) {
        StringBuilder htmlBuf = new StringBuilder();
        htmlBuf.append("<html><head>");
        htmlBuf.append("<meta http-equiv='Content-Language' content='en-us'>");
        htmlBuf.append("<meta http-equiv='Content-Type' content='text/html; charset=UTF-8'>");
        htmlBuf.append("<meta name='ProgId' content='FrontPage.Editor.Document'>");
        htmlBuf.append("<title>Diagnostics</title>");
        htmlBuf.append("</head>");
        htmlBuf.append("<body bgcolor='#ffffff' text='#000000' link='#0000ff' vlink='#0000ff' alink='#0000ff'>");
        htmlBuf.append("<table border='0' cellpadding='5' cellspacing='1' width='100%'>");
        htmlBuf.append("<tr><td colspan=2 bgcolor='#D1DDF5'><font face='verdana' size='2'><b>Title</b></font></td></tr>");
        htmlBuf.append("<tr><td colspan=2 bgcolor='#F9F9F5'><font face='verdana' size='2'>").append(productName).append(" - Out Of Memory Notification</font></td></tr>");
        htmlBuf.append("<tr><td colspan=2 bgcolor='#D1DDF5'><font face='verdana' size='2'><b>Message</b></font></td></tr>");
        htmlBuf.append("<tr><td colspan=2 bgcolor='#F9F9F5'><p><font face='verdana' size='2'><p>").append(productName).append(" Service encoutered with <b>Out Of Memory</b> problem. ");
        htmlBuf.append("Here, JVM configuration updated by ").append(productName).append(" itself. Kindly contact ").append(productName).append(" Support with Support Information File and latest hprof file found under OpManager home.");
        htmlBuf.append("</p></font></p></td></tr>");
        htmlBuf.append("<tr><td colspan=2 bgcolor='#D1DDF5'><font face='verdana' size='2'><b>Configuration</b></font></td></tr>");
        htmlBuf.append("<tr><td width='150' bgcolor='#EBF4F7'><font face='verdana' size='2'>System RAM Size</font></td><td width='580' bgcolor='#F9F9F5'><font face='verdana, helvetica, arial' size='2'>").append(this.systemRAMMemory).append(" MB").append("</font></td></tr>");
        htmlBuf.append("<tr><td width='150' bgcolor='#EBF4F7'><font face='verdana' size='2'>Previous JVM Heap Memory</font></td><td width='580' bgcolor='#F9F9F5'><font face='verdana, helvetica, arial' size='2'>").append(this.prevJvmHeap).append(" MB").append("</font></td></tr>");
        htmlBuf.append("<tr><td width='150' bgcolor='#EBF4F7'><font face='verdana' size='2'>Updated JVM Heap Memory</font></td><td width='580' bgcolor='#F9F9F5'><font face='verdana, helvetica, arial' size='2'>").append(this.newJvmHeap).append(" MB").append("</font></td></tr>");
        htmlBuf.append("</table>");
        htmlBuf.append("<table border='0' cellpadding='5' cellspacing='1' width='100%'>");
        htmlBuf.append("<tr><td align='right' bgcolor='#D1DDF5'><font face='verdana, helvetica, arial' size='2'></font></td></tr>");
        htmlBuf.append("<tr><td><p align='right'><font face='verdana' size='2' color='#999999'><b>Reportedby : ").append(productName).append("</b></font></td></tr>");
        htmlBuf.append("</table>");
        htmlBuf.append("</body></html>");
        return htmlBuf.toString();
    }
    
    /**
     * Only the exact string "true" in the RESTART_ON_OOME system setting enables a restart.
     */
    public boolean getRestartFlag () {
        return "true".equals(OpManagerServerUtil.getSystemSettings().get("RESTART_ON_OOME"));
    }

    /**
     * Service mode is detected from a system property and restarts through the wrapper; console
     * mode instead calls ShutDownServer.shutDownNMSServer with true and 121. Failures are printed
     * and swallowed.
     */
    public void restartOpManagerServer() {
        try {
            String isService = System.getProperty("com.adventnet.me.opmanager.service");
            if ("true".equals(isService)) {
                try {
                    OpManagerLogger.printLog(1, "OOMErrorUtil :::: Restarting OpManager  in Service Mode");
                    WrapperManager.restart();
                } catch(Exception ex) {
                    ex.printStackTrace();
                }
            } else {
               OpManagerLogger.printLog(1, "OOMErrorUtil :::: Restarting OpManager  in Console Mode");
               ShutDownServer shutDownObj = new ShutDownServer();
               shutDownObj.shutDownNMSServer(true, 121);
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * The backup sits beside the original as fileName_backUp and is overwritten on each heap
     * update.
     */
    private boolean backUpFile(String fileName) {
        String backupFileAppend = "_backUp";
        try {
            OpmCommonUtil.copyFile(fileName, fileName + backupFileAppend, true);
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Copies fileName_backUp over the original; returns false if the copy throws.
     */
    private boolean revertFile(String fileName) {
        String backupFileAppend = "_backUp";
        try {
            OpmCommonUtil.copyFile(fileName + backupFileAppend, fileName, true);
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }
    
    /**
     * Sets MaxPermSize to 1536m in the start script; wrapper.conf is changed only on Windows and
     * only after the script update succeeded.
     */
    public boolean updateJvmPermSize() {
        boolean isUpdated = false;
        try {
            String containsStr = "-XX:MaxPermSize=";
            String replaceStr = "-XX:MaxPermSize=1536m";
            isUpdated = updateJvmPermSizeInFile(this.scriptFile, false, containsStr, replaceStr);
            if(isWinServer && isUpdated){
                String containsString = "-XX:MaxPermSize=";
                String replaceString = "-XX:MaxPermSize=1536m";
                isUpdated = updateJvmPermSizeInFile(this.wrapperFile, true, containsString, replaceString);
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }
        return isUpdated;
    }
    
    /**
     * Same read-replace-write pass as updateJvmHeapSizeInFile, but it takes no backup itself
     * before writing.
     */
    private boolean updateJvmPermSizeInFile(String fileName, boolean isWrapper, String containsStr, String replaceStr) {
        FileReader inputFileReader = null;
        FileWriter outFileWriter = null;
        File processFile = null;
        BufferedReader reader = null;
        String inLine;
        boolean toRet = false;
        try {
            processFile = new File(fileName);
            inputFileReader = new FileReader(processFile);
            reader = new BufferedReader(inputFileReader);
            StringBuilder wholeLines = new StringBuilder();
            while ((inLine = reader.readLine()) != null) {
                if (inLine.contains(containsStr)) {
                    if(isWrapper) {
                        // Replaces from the flag to the end of the line, because substring(total)
                        // is empty: "wrapper.java.additional.3=-XX:MaxPermSize=512m" becomes
                        // "wrapper.java.additional.3=-XX:MaxPermSize=1536m".
                        int total = inLine.length();
                        int start = inLine.indexOf("-XX:MaxPermSize=");
                        int endIndex = inLine.indexOf("m", start + 3);
                        inLine = inLine.substring(0, start)+replaceStr+inLine.substring(total);
                    } else {
                        int totalLen = inLine.length();
                        int startIndex= inLine.indexOf("-XX:MaxPermSize=");
                        // startIndex + 16 is just past "-XX:MaxPermSize=", which skips the 'm' in
                        // "Perm": "-XX:MaxPermSize=256m -Xss1m" becomes "-XX:MaxPermSize=1536m
                        // -Xss1m".
                        int endIndex = inLine.indexOf("m", startIndex + 16);
                        inLine = inLine.substring(0, startIndex)+replaceStr+inLine.substring(endIndex+1, totalLen);
                    }
                }
                wholeLines.append(inLine).append("\n");
            }
            reader.close();
            outFileWriter = new FileWriter(processFile);
            outFileWriter.write(wholeLines.toString());
            outFileWriter.close();
            toRet = true;
        } catch(Exception ex) {
            ex.printStackTrace();
            revertFile(fileName);
        }
        return toRet;
    }
   
}
