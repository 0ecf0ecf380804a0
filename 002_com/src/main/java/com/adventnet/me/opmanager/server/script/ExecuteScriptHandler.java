/*
 * Runs a monitor's script for a device and turns its exit code and output into a ScriptResult.
 * executeScript picks the route: local execution, a failure result, or handing off to
 * CLIScriptExecutionHandler for remote runs. For local runs, executeScriptLocally resolves and
 * validates the working directory, writes the script body to a file there, expands placeholders in
 * the command line, and runs the command under a timeout. It then deletes the file and attaches
 * timing to the polling info. Every failure path returns exit code 4 and may set the
 * stop-data-collection flag rather than throwing.
 */
package com.adventnet.me.opmanager.server.script;

import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.audit.AuditUtil;
import com.adventnet.me.opmanager.server.audit.DataCollectionAudit;
import com.adventnet.me.opmanager.server.hostresource.HRDetails;
import com.adventnet.me.opmanager.server.util.APIThreadLocal;
import com.adventnet.me.opmanager.server.util.MODBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.server.util.OpmCommonUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.me.opmanager.watchdog.dc.FailedPDUtil;
import com.adventnet.nms.poll.PollingInfo;
import com.adventnet.nms.util.NmsUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.text.MessageFormat;
import java.util.Map;
import java.util.Properties;
import java.util.Scanner;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeoutException;

public class ExecuteScriptHandler {

    private String[] deviceTypes = new String[]{"windows", "linux", "solaris", "hp-ux", "hp-ux system", "ibm aix", "ibm x"};
    private DataCollectionAudit audit = DataCollectionAudit.getInstance();

    /**
     * Dispatches by device type and execution location; the script poll count is incremented only
     * on the paths that actually run a script.
     */
    public ScriptResult executeScript(ScriptObject scriptObject) {
        String deviceName = scriptObject.getDeviceName();
        OpManagerLogger.printLog(4, "SCRIPT:: ExecuteScriptHandler:: executeScript: " + deviceName);
        String deviceType = scriptObject.getOpManagerObject().getType().toLowerCase();
        ScriptResult scriptResult = new ScriptResult();
        scriptResult.setScriptID(scriptObject.getScriptID());
        // A device whose type is still unknown cannot be scripted, so the method fails before any
        // execution route is chosen.
        if (deviceType.equals("unknown")) {
            scriptResult.setExitCode(4);
            scriptResult.setMessage(scriptObject.getMonitorName() + ":" + NmsUtil.GetString("webclient.script.configdevicetype"));
            scriptResult.setErrMessage(NmsUtil.GetString("webclient.script.configdevicetype"));
            // The stop-data-collection flag is set only when the watchdog is enabled; otherwise
            // the failure is just reported.
            if(FailedPDUtil.isWatchDogEnabled()){
                scriptResult.setStopDataColl(true);
            }
            return scriptResult;
        }

        // Zero means run on this server; any other value means remote, unless the device is polled
        // through the local host.
        int executeFrom = scriptObject.getExecuteFrom();
        if (executeFrom == 0) {
            audit.incrementScriptPollCount();
            return executeScriptLocally(scriptObject);
        } else {
        	// When the resource used for polling is the local host, a remote request still runs
        	// locally.
        	if(OpmCommonUtil.isResourceLocalHost(APIUtil.getInstance().getPollUsing(scriptObject.getDeviceName()))){
    			audit.incrementScriptPollCount();
                return executeScriptLocally(scriptObject);
    		}
        	else if (!ScriptUtil.getInstance().hasRemoteExecSupport(scriptObject.getHRDetails())) {
                scriptResult.setExitCode(4);
                scriptResult.setMessage(scriptObject.getMonitorName() + ":" + MessageFormat.format(NmsUtil.GetString("webclient.script.windowscheck"), scriptObject.getOpManagerObject().getDisplayName()));
                scriptResult.setErrMessage(MessageFormat.format(NmsUtil.GetString("webclient.script.windowscheck"), scriptObject.getOpManagerObject().getDisplayName()));
                if(FailedPDUtil.isWatchDogEnabled()){
                    scriptResult.setStopDataColl(true);
                }
                return scriptResult;
            } else {
                audit.incrementScriptPollCount();
                return CLIScriptExecutionHandler.getInstance().execute(scriptObject);
            }
        }
    }

    /**
     * The steps run in a fixed order: working directory, script file, command, execution. Each
     * exception type maps to exit code 4 with its own message. The script file is removed whatever
     * the outcome.
     */
    public ScriptResult executeScriptLocally(ScriptObject scriptObject) {
        ScriptResult result = new ScriptResult();
        result.setDataType(scriptObject.getDataType());
        result.setScriptID(scriptObject.getScriptID());
        String fileNameWithExt = null;
     	PollingInfo pinfo = scriptObject.getPollingInfo();
    	long t1 = 0L;
    	long t2 = 0L;
        try {
            ScriptUtil util = ScriptUtil.getInstance();
            String ext = util.getFileExtension(scriptObject.getCmdLine());
            File workingDir = getWorkingDir(scriptObject);
            String fileName = util.getScriptFileName(Long.toString(scriptObject.getScriptID()));
            fileNameWithExt = workingDir.getPath() + File.separator + fileName;
            // A null or empty extension leaves the name bare. For example, working dir ./temp,
            // file name S and extension .bat give ./temp/S.bat.
            fileNameWithExt = ext == null || ext.equals("") ? fileNameWithExt : fileNameWithExt + ext;
            OpManagerLogger.printLog(4, "SCRIPT:: ExecuteScriptHandler:: fileNameWithExt: " + fileNameWithExt);
            // The file must exist before the command runs, because the command refers to it by
            // name.
            writeScriptToFile(fileNameWithExt, scriptObject.getScriptBody());
            // The command gets the bare file name without directory or extension. The process runs
            // with the working directory as its current directory, so a relative name resolves
            // there.
            String command = getCommand(scriptObject, fileName);
            t1=System.currentTimeMillis();
            // t1 and t2 bracket only the process run, not file writing or placeholder expansion.
            runScriptAndGetOutput(result, command, workingDir, scriptObject.getTimeout());
            t2=System.currentTimeMillis();
            OpManagerLogger.printLog(4, "SCRIPT:: ExecuteScriptHandler:: Script execution finished. ScriptID:" + scriptObject.getScriptID() + "; Script Result:" + result);
        } catch (ScriptExecutionException ex) {
            result.setExitCode(4);
            result.setMessage(scriptObject.getMonitorName() + ":" + ex.getMessage());
            result.setErrMessage(ex.getMessage());
            if(FailedPDUtil.isWatchDogEnabled()){
                result.setStopDataColl(true);
            }
        } catch (TimeoutException tex) {
            OpManagerLogger.printErr(1, "SCRIPT:: TimeoutException Occured", tex);
            result.setExitCode(4);
            result.setMessage(scriptObject.getMonitorName() + ":" + tex.getMessage());
            result.setErrMessage(tex.getMessage());
            if(FailedPDUtil.isWatchDogEnabled()){
                result.setStopDataColl(true);
            }
        } catch (Exception ex) {
        	OpManagerLogger.printErr(1,"SCRIPT:: Exception Occured",ex);
            result.setExitCode(4);
            result.setMessage(scriptObject.getMonitorName() + ":" + NmsUtil.GetString("webclient.general.unknownerror"));
            result.setErrMessage(NmsUtil.GetString("webclient.general.unknownerror"));
            if(FailedPDUtil.isWatchDogEnabled()){
                result.setStopDataColl(true);
            }
        } finally {
            // fileNameWithExt is still null if the failure happened before the path was built, so
            // there is nothing to delete then.
            if (fileNameWithExt != null) {
                new File(fileNameWithExt).delete();
            }
        }
        // t2 is set only after runScriptAndGetOutput returns normally, so timing is attached only
        // to runs that completed.
        if(pinfo != null && t2 > 0)
	    {
            pinfo.setReqToDevTime(t1);
            pinfo.setReqProcessOffset(t1, t2, java.lang.Boolean.TRUE);
    		result.setPollInfo(pinfo);
	    }
        return result;
    }

    /**
     * Replaces ${...} placeholders with device values. For example, "cscript ${FileName}
     * ${DeviceName}" with file name S and DNS name host1 becomes "cscript S host1".
     */
    private String getCommand(ScriptObject scriptObject, String fileName) throws ScriptExecutionException {
        String cmdLine = scriptObject.getCmdLine();
        OpManagerLogger.printLog(4, "SCRIPT:: ExecuteScriptHandler:: Command to execute before Args replacement: " + cmdLine);
        cmdLine = cmdLine.replace("${FileName}", fileName)
                .replace("${DeviceName}", scriptObject.getDNSName())
                .replace("${SNMPRead}", scriptObject.getOpManagerObject().getCommunity())
                .replace("${IPAddress}", scriptObject.getOpManagerObject().getIpAddress())
                .replace("${DisplayName}", OpManagerDBUtil.getInstance().getDisplayName(scriptObject.getDeviceName()));
        			
        // The poll-using lookup is done only when the placeholder is present.
        if (cmdLine.contains("${pollUsing}")) {
                cmdLine = cmdLine.replace("${pollUsing}", APIUtil.getInstance().getPollUsing(scriptObject.getDeviceName()));
        }
         
        HRDetails hrDet = scriptObject.getHRDetails();
        if (hrDet != null) {
            // A null or empty user name or password becomes a literal pair of double quotes, so
            // the argument slot is not left empty. Without host resource details both placeholders
            // stay unreplaced.
            String userName = hrDet.getUserName() != null && hrDet.getUserName().length() > 0 ? hrDet.getUserName() : "\"\"";
            String password = hrDet.getPassWord() != null && hrDet.getPassWord().length() > 0 ? hrDet.getPassWord() : "\"\"";
            cmdLine = cmdLine.replace("${UserName}", userName).replace("${Password}", password);
        }
        return cmdLine;
    }

    /**
     * Returns the directory the script is written to and run in. It rejects relative traversal,
     * expands ${TempDir} and ${UserHomeDir}, and requires an existing, writable directory.
     */
    private File getWorkingDir(ScriptObject scriptObject) throws ScriptExecutionException {
        File file = null;
        String workingDir = scriptObject.getWorkingDir();
        int executeFrom = scriptObject.getExecuteFrom();
        boolean chkHome = false;
        
        	// This check runs before placeholder expansion, so a value such as ${UserHomeDir}/../x
        	// is rejected too. It catches ../ or ..\ anywhere, a trailing .., a doubled backslash,
        	// or a doubled slash.
        	if(workingDir.contains("../") || workingDir.contains("..\\")  || workingDir.endsWith("..")  || workingDir.contains("\\\\") ||  workingDir.contains("//")){
        		    OpManagerLogger.printLog(1,"Script - workingDir - Filepath is not complete path : "+workingDir);
        		
        		 Properties auditLogProps = new Properties();
                 Map auditOperations = OpManagerServerUtil.auditOperations;
                 auditLogProps.put("OPERATIONID", auditOperations.get("webclient.audit.script.testScript")+"");
                 auditLogProps.put("TIME", System.currentTimeMillis()+"");
                 auditLogProps.put("DESCRIPTION", scriptObject.getMonitorName() + " - " + MessageFormat.format(NmsUtil.GetString("webclient.script.workingdir.notcompletepath"), workingDir));
                 auditLogProps.put("LEVEL",1);
                 auditLogProps.put("MOID", MODBUtil.getInstance().getMoID(scriptObject.getDeviceName())+"");
                 Properties propsThread = (Properties) APIThreadLocal.get();
                 // When the calling thread carries neither a user name nor a client address, the
                 // audit entry is attributed to System on this host.
                 if(propsThread == null || ( propsThread != null && !propsThread.containsKey("USERNAME") && !propsThread.containsKey("CLIENTADDRESS"))){
                 auditLogProps.put("USERNAME", "System");
                 try {
					auditLogProps.put("CLIENTADDRESS",InetAddress.getLocalHost().getCanonicalHostName());
				} catch (Exception e) {
					e.printStackTrace();
				}
                 }
                 AuditUtil.getInstance().auditEntry(auditLogProps);
        		 
        		 // The rejection is audited first and then reported through the
        		 // ScriptExecutionException path of executeScriptLocally.
        		 throw new ScriptExecutionException(MessageFormat.format(NmsUtil.GetString("webclient.script.workingdir.notcompletepath"), workingDir));
        	}

        // ${TempDir} maps to a temp folder under the process's current directory, created with
        // mkdir (one level) if missing.
        if (workingDir.equals("${TempDir}")) {
            workingDir = "." + File.separator + "temp";
            file = new File(workingDir);
            if (!file.exists() && !file.mkdir()) {
                throw new ScriptExecutionException(MessageFormat.format(NmsUtil.GetString("webclient.script.createtempfail"), file.getPath()));
            }
            chkHome = true;
        } else if (workingDir.startsWith("${UserHomeDir}")) {
            String userDir = System.getProperty("user.home");
            if (userDir == null) {
                throw new ScriptExecutionException(NmsUtil.GetString("webclient.script.gethomedirfail"));
            }
            workingDir = workingDir.replace("${UserHomeDir}", userDir);
            chkHome = true;
        }
        // Local execution may only use directories inside the server home
        if(executeFrom == 0){
        	File serverHome = new File(System.getProperty("server.home"));
        	File f = new File(workingDir);
        	try {
				// Path.startsWith compares whole name elements after canonicalization, so
				// /srv/home2 is not inside /srv/home, and symlinks are resolved before comparing.
				if(!f.getCanonicalFile().toPath().startsWith(serverHome.getCanonicalFile().toPath())){
					OpManagerLogger.printLog(1,"Script - workingDir - Filepath is invalid/out of scope");
					throw new ScriptExecutionException(MessageFormat.format(NmsUtil.GetString("webclient.script.workingdirnotexists"), workingDir));
				}
			} catch (IOException e) {
				
				e.printStackTrace();
				return null;
			}
        }
        // Remote working directories also reach these checks, since the branch above applies only
        // to local execution.
        file = new File(workingDir);
        if (!file.exists() || !file.isDirectory()) {
            throw new ScriptExecutionException(MessageFormat.format(NmsUtil.GetString("webclient.script.workingdirnotexists"), file.getPath()));
        }
        // Write permission is required because the script file is created inside this directory.
        if (!file.canWrite()) {
            throw new ScriptExecutionException(MessageFormat.format(NmsUtil.GetString("webclient.script.workingdirnopermission"), file.getPath()));
        }
     
        return file;
    }

    /**
     * Runs the command, waits up to timeout seconds, stores the exit code, then parses the merged
     * output into the result via ScriptUtil.getExecResult.
     */
    private ScriptResult runScriptAndGetOutput(ScriptResult result, String command, File workingDir, int timeout) throws Exception {
        // The command is split on single spaces into arguments; no shell is involved.
        ProcessBuilder pb = new ProcessBuilder(command.split(" "));
        // Standard error is merged into standard output, so the single listener thread captures
        // both.
        pb.redirectErrorStream(true);
        pb.directory(workingDir);
        Process p = null;
        try {
            p = pb.start();
        } catch (Exception e) {
            throw new ScriptExecutionException(NmsUtil.GetString("webclient.process.wrong.cmd"));
        }
        // Closing the process's stdin gives a script that reads input immediately an end of
        // stream.
        p.getOutputStream().close();
        StringBuilder buffer = new StringBuilder();
        try {
            Timer timer = new Timer();
            // timeout is in seconds, so 30 gives a 30000 ms delay. Timer.schedule rejects a
            // negative delay, which reaches the generic exception path as an unknown error.
            timer.schedule(new InterruptCommand(Thread.currentThread()), Long.valueOf((timeout) * 1000));
            CommandOutputListener col = new CommandOutputListener(p, buffer);
            col.start();
            try {
                p.waitFor();
            } catch (InterruptedException e) {
                // The timer's interrupt lands here while the thread is blocked in waitFor.
                // Thread.interrupted clears the flag before the timeout is reported.
                Thread.interrupted();
                throw new TimeoutException(MessageFormat.format(NmsUtil.GetString("webclient.script.timeout"), timeout));
            } finally {
                // Cancelling stops the timer thread whether or not the interrupt already fired.
                timer.cancel();
            }
            result.setExitCode(p.exitValue());
            // After the process exits, the reader gets up to one second to drain the remaining
            // output before the buffer is parsed.
            col.join(1000);
            ScriptUtil.getInstance().getExecResult(result, buffer.toString());
            if (col.isAlive()) {
                col.interrupt();
            }
        } finally {
            // destroy ends the process when waitFor was abandoned on timeout; after a normal exit
            // it has nothing left to stop.
            if (p != null) {
                p.destroy();
            }
        }
        return result;
    }

    /**
     * Creates or truncates the file and writes the body in the configured CHAR_ENCODING, the same
     * encoding used to read the output. Errors while closing are logged, not thrown.
     */
    private void writeScriptToFile(String fileName, String scriptBody) throws Exception {
        BufferedWriter bw = null;
        try {
            bw = new BufferedWriter(new PrintWriter(new File(fileName), NmsUtil.getParameter("CHAR_ENCODING")));
            bw.write(scriptBody);
        } finally {
            try {
                if (bw != null) {
                    bw.close();
                }
            } catch (Exception ex) {
            	OpManagerLogger.printErr(1,"SCRIPT:: Exception Occured",ex);
            }
        }
    }

    /**
     * Timer task that interrupts the thread waiting on the script process, turning an expired
     * timeout into an InterruptedException in runScriptAndGetOutput.
     */
    private class InterruptCommand extends TimerTask {

        Thread target = null;

        public InterruptCommand(Thread target) {
            this.target = target;
        }

        @Override
        public void run() {
            target.interrupt();
        }
    }

    /**
     * Drains the process's merged output on its own thread, so the process cannot block on a full
     * pipe while the caller waits for it to exit.
     */
    private class CommandOutputListener extends Thread {

        Process p;
        StringBuilder sb;

        public CommandOutputListener(Process p, StringBuilder sb) {
            this.p = p;
            this.sb = sb;
        }

        @Override
        public void run() {
            Scanner s = null;
            try {
                s = new Scanner(new BufferedReader(new InputStreamReader(p.getInputStream(),NmsUtil.getParameter("CHAR_ENCODING"))));
                // Lines are joined with "\n" and no trailing newline, so output lines a and b give
                // "a\nb", and no output gives an empty buffer.
                if (s.hasNextLine()) {
                    sb.append(s.nextLine());
                }
                while (s.hasNextLine()) {
                    sb.append("\n").append(s.nextLine());
                }
            } catch (Exception ex) {
            	OpManagerLogger.printErr(3,"Exception while reading output for the command.",ex);
            } finally {
                try {
                    if (s != null) {
                        s.close();
                    }
                } catch (Exception ex) {
                	OpManagerLogger.printErr(3,"Exception while closing Scanner.",ex);
                }
            }

        }
    }
}
