/*
 * Runs a monitor's script against a device and reports the outcome as a ScriptResult.
 * executeScript turns away devices of unknown type, then runs the script on this host or passes it
 * to CLIScriptExecutionHandler when remote execution is supported. A local run writes the script
 * body to a file in the resolved working directory and fills the ${...} placeholders into the
 * command line. It then starts the process, reads its merged output on a separate thread, and
 * waits under a timer that interrupts the waiting thread at the timeout. Each failure handled here
 * sets exit code 4 with a message prefixed by the monitor name.
 */
package com.adventnet.me.opmanager.server.script;

import com.adventnet.me.opmanager.server.audit.DataCollectionAudit;
import com.adventnet.me.opmanager.server.hostresource.HRDetails;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.server.util.OpmCommonUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.me.opmanager.watchdog.dc.FailedPDUtil;
import com.adventnet.nms.poll.PollingInfo;
import com.adventnet.nms.util.NmsUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeoutException;

public class ExecuteScriptHandler {

	private String[] deviceTypes = {"windows", "linux", "solaris", "hp-ux", "hp-ux system", "ibm aix","ibm x"};
	/**
	 * Poll counter, incremented only when a script is actually dispatched, never on the rejected
	 * paths.
	 */
	private DataCollectionAudit audit = DataCollectionAudit.getInstance();
    /**
     * Routing: executeFrom 0 always runs locally; otherwise the script still runs locally if the
     * DNS name refers to this host, remotely if the host resource details allow it, and is
     * rejected otherwise.
     */
    public ScriptResult executeScript(ScriptObject scriptObject) {
        
    	String deviceName = scriptObject.getDeviceName();
    	OpManagerLogger.printLog(4, "SCRIPT:: ExecuteScriptHandler:: executeScript: " + deviceName);
        String deviceType = scriptObject.getOpManagerObject().getType().toLowerCase();
        ScriptResult scriptResult = new ScriptResult();
        scriptResult.setScriptID(scriptObject.getScriptID());
        // The type is lower-cased first, so any capitalisation of "unknown" is rejected.
        if (deviceType.equals("unknown")) {
        	scriptResult.setExitCode(4);
        	scriptResult.setMessage(scriptObject.getMonitorName()+":"+NmsUtil.GetString("webclient.script.configdevicetype"));
        	scriptResult.setErrMessage(NmsUtil.GetString("webclient.script.configdevicetype"));
        	// The stop-data-collection flag is set only while the watchdog is enabled; the other
        	// failure paths follow the same rule.
        	if(FailedPDUtil.isWatchDogEnabled()){
        		scriptResult.setStopDataColl(true);
         	}
            return scriptResult; 
        }
       
        int executeFrom = scriptObject.getExecuteFrom();
	    if (executeFrom == 0) {
	    	audit.incrementScriptPollCount();
	    	return executeScriptLocally (scriptObject);
	    
		} else {
			if (OpmCommonUtil.isResourceLocalHost(scriptObject.getDNSName())) {
				audit.incrementScriptPollCount();
	    		return executeScriptLocally(scriptObject);
	    	} else {
	    		if (ScriptUtil.getInstance().hasRemoteExecSupport(scriptObject.getHRDetails())) {
	    			audit.incrementScriptPollCount();
	    			return  CLIScriptExecutionHandler.getInstance().execute(scriptObject);
	    		} else {
	    			scriptResult.setExitCode(4);
	    			scriptResult.setMessage(scriptObject.getMonitorName()+":"+MessageFormat.format(NmsUtil.GetString("webclient.script.windowscheck"), scriptObject.getOpManagerObject().getDisplayName()));
	    			scriptResult.setErrMessage(MessageFormat.format(NmsUtil.GetString("webclient.script.windowscheck"), scriptObject.getOpManagerObject().getDisplayName()));
	            	if(FailedPDUtil.isWatchDogEnabled()){
	            		scriptResult.setStopDataColl(true);
	            	}
	            	return scriptResult;
	    		}
	    	}
		}
    }
    
    /**
     * t1 and t2 stay 0 unless the process returns normally, which is how the timing step below
     * knows whether a run completed.
     */
    public ScriptResult executeScriptLocally (ScriptObject scriptObject) {	
    	
        ScriptResult result = new ScriptResult();
        result.setDataType(scriptObject.getDataType());
        result.setScriptID(scriptObject.getScriptID());
        String fileNameWithExt =null; 
        PollingInfo pinfo=scriptObject.getPollingInfo();
       	long t1	=	0;
        long t2	=	0;
        try {
        	ScriptUtil util = ScriptUtil.getInstance();
        	String ext = util.getFileExtension(scriptObject.getCmdLine());
        	File workingDir = getWorkingDir(scriptObject.getWorkingDir());
        	String fileName = util.getScriptFileName(Long.toString(scriptObject.getScriptID()));
        	fileNameWithExt = workingDir.getPath() + File.separator + fileName;
        	// The extension is appended only when non-empty, e.g. ".sh" gives workingDir/name.sh,
        	// while ${FileName} later receives the bare name without it.
        	fileNameWithExt = ext == null || ext.equals("") ? fileNameWithExt : fileNameWithExt + ext;
        	OpManagerLogger.printLog(4, "SCRIPT:: ExecuteScriptHandler:: fileNameWithExt: " + fileNameWithExt);
        	writeScriptToFile(fileNameWithExt, scriptObject.getScriptBody());
        	String[] command = getCommandArgs(scriptObject, fileName);
        	t1 = System.currentTimeMillis();
        	runScriptAndGetOutput(result, command, workingDir, scriptObject.getTimeout());
        	t2 = System.currentTimeMillis();
			OpManagerLogger.printLog(4, "SCRIPT:: ExecuteScriptHandler:: Script execution finished. ScriptID:" + scriptObject.getScriptID() + 
					"; Script Result:" + result);
        } catch (ScriptExecutionException ex) {
        	result.setExitCode(4);
        	result.setMessage(scriptObject.getMonitorName()+":"+ex.getMessage()); 
        	result.setErrMessage(ex.getMessage());
        	if(FailedPDUtil.isWatchDogEnabled()){
        		result.setStopDataColl(true);
        	}
        } catch (TimeoutException tex) {
        	OpManagerLogger.printErr(1, "SCRIPT:: TimeoutException Occured", tex);
        	result.setExitCode(4);
        	result.setMessage(scriptObject.getMonitorName()+":"+tex.getMessage()); 
        	result.setErrMessage(tex.getMessage());
        	if(FailedPDUtil.isWatchDogEnabled()){
        		result.setStopDataColl(true);
        	}
        	
        }catch (Exception ex) {
        	OpManagerLogger.printErr(1, "SCRIPT:: Exception Occured", ex);
        	result.setExitCode(4);
        	result.setMessage(scriptObject.getMonitorName()+":"+ NmsUtil.GetString("webclient.general.unknownerror")); 
        	result.setErrMessage(NmsUtil.GetString("webclient.general.unknownerror"));
        	if(FailedPDUtil.isWatchDogEnabled()){
        		result.setStopDataColl(true);
        	}
        }finally {
        	// Deletes the script file on success and failure alike; the path is still null if
        	// getWorkingDir failed before it was built.
        	if (fileNameWithExt != null) {
        		new File(fileNameWithExt).delete();
        	}
        }
        // Poll timing is recorded only after a completed run, using t1 as request time and t2 - t1
        // as the processing span.
        if((pinfo!=null) && (t2 >0)){
			pinfo.setReqToDevTime(t1);
			pinfo.setReqProcessOffset(t1, t2, Boolean.TRUE);
			result.setPollInfo(pinfo);
		}
        
        return result;
    }
    /**
     * Substitutes placeholders across the whole command line as one string, in the order
     * getArgValues returns them.
     */
    private String getCommand(ScriptObject scriptObject, String fileName) throws ScriptExecutionException{

		String cmdLine = scriptObject.getCmdLine();
		OpManagerLogger.printLog(4, "SCRIPT:: ExecuteScriptHandler:: Command to execute before Args replacement: " + cmdLine);
		for (String[] value : getArgValues(scriptObject, fileName)) {
			cmdLine = cmdLine.replace(value[0], value[1]);
		}
		return cmdLine;
    }

    /**
     * Splits on single spaces before substituting, so a value containing spaces stays one
     * argument, e.g. "cscript ${FileName} ${DeviceName}" becomes ["cscript", fileName, dnsName].
     */
    private String[] getCommandArgs(ScriptObject scriptObject, String fileName) throws ScriptExecutionException {
		String cmdLine = scriptObject.getCmdLine();
		OpManagerLogger.printLog(4, "SCRIPT:: ExecuteScriptHandler:: Command to execute before Args replacement: " + cmdLine);
		String[] args = cmdLine.split(" ");
		List<String[]> values = getArgValues(scriptObject, fileName);
		for (int i = 0; i < args.length; i++) {
			for (String[] value : values) {
				args[i] = args[i].replace(value[0], value[1]);
			}
		}
		return args;
    }

    /**
     * Placeholder/value pairs; placeholders with no pair here are left in the command untouched.
     */
    private List<String[]> getArgValues(ScriptObject scriptObject, String fileName) throws ScriptExecutionException {
		List<String[]> values = new ArrayList<String[]>();
		values.add(new String[] {"${FileName}", fileName});
		values.add(new String[] {"${DeviceName}", scriptObject.getDNSName()});
		values.add(new String[] {"${SNMPRead}", scriptObject.getOpManagerObject().getCommunity()});
		values.add(new String[] {"${IPAddress}", scriptObject.getOpManagerObject().getIpAddress()});
		values.add(new String[] {"${DisplayName}", OpManagerDBUtil.getInstance().getDisplayName(scriptObject.getDeviceName())});
		HRDetails hrDet = scriptObject.getHRDetails();
		if (hrDet != null) {
			// An empty or null user name or password becomes the two-character string "" so the
			// argument position is still filled.
			String userName = hrDet.getUserName() != null && hrDet.getUserName().length() > 0 ? hrDet.getUserName() : "\"\"";
			String password = hrDet.getPassWord() != null && hrDet.getPassWord().length() > 0 ? hrDet.getPassWord() : "\"\"";
			values.add(new String[] {"${UserName}", userName});
			values.add(new String[] {"${Password}", password});
		}
		return values;
    }

    /**
     * ${TempDir} maps to ./temp relative to the server's current directory and is created if
     * missing; a leading ${UserHomeDir} is replaced by user.home; any other value is used
     * literally. The result must exist, be a directory and be writable, or a localized
     * ScriptExecutionException is thrown.
     */
    private File getWorkingDir(String workingDir) throws ScriptExecutionException
    {
		File file           	=	null;
		if (workingDir.equals("${TempDir}")) {
			workingDir = "." + File.separator + "temp";
			file = new File(workingDir);
			if (!file.exists()) {
				//Creates temp directory if doesn't exists
				if(!file.mkdir()) {
					throw new ScriptExecutionException(MessageFormat.format(NmsUtil.GetString("webclient.script.createtempfail"), file.getPath()));
				}
			}
		} else if (workingDir.startsWith("${UserHomeDir}")) {
			String userDir = System.getProperty("user.home");
			if (userDir == null) {
				throw new ScriptExecutionException(NmsUtil.GetString("webclient.script.gethomedirfail"));
			}
			workingDir = workingDir.replace("${UserHomeDir}", userDir);
		}
		file = new File(workingDir);
		if (file.exists() && file.isDirectory()) {
			if (!file.canWrite()) {
				throw new ScriptExecutionException(MessageFormat.format(NmsUtil.GetString("webclient.script.workingdirnopermission"), file.getPath()));
			} 
		} else {
			throw new ScriptExecutionException(MessageFormat.format(NmsUtil.GetString("webclient.script.workingdirnotexists"), file.getPath()));
		}
		return file;
    }
    
    /**
     * Convenience overload that splits the command on spaces and delegates to the array form.
     */
    private  ScriptResult runScriptAndGetOutput(ScriptResult result, String command, File workingDir ,int timeout) throws Exception
    {
		return runScriptAndGetOutput(result, command.split(" "), workingDir, timeout);
    }

    private  ScriptResult runScriptAndGetOutput(ScriptResult result, String[] command, File workingDir ,int timeout) throws Exception
    {
		ProcessBuilder pb = new ProcessBuilder(command);
		// Merging stderr into stdout lets the one reader thread drain both streams, so the process
		// cannot stall on an unread pipe.
		pb.redirectErrorStream(true);
		pb.directory(workingDir); //for setting working directory
		Process p = null;
		try {
			p = pb.start();
		}catch (Exception e) {
			throw new ScriptExecutionException(NmsUtil.GetString("webclient.process.wrong.cmd"));
		}
		// Closing stdin gives the script end-of-input at once instead of leaving it waiting for
		// input.
		p.getOutputStream().close(); 
		StringBuilder buffer = new StringBuilder();
		try { 
			Timer timer = new Timer();
			// Timeout is in seconds, e.g. 30 schedules the interrupt after 30000 ms; the interrupt
			// is what breaks waitFor below.
			timer.schedule(new InterruptCommand(Thread.currentThread()), Long.valueOf(timeout * 1000));
			CommandOutputListener col = new CommandOutputListener(p, buffer);
			col.start(); 
			try {
				p.waitFor();
			}catch (InterruptedException e) {
				// Clears the interrupt status before reporting the timeout, so it does not carry
				// over into the caller's later blocking calls.
				Thread.interrupted();
				throw new TimeoutException(MessageFormat.format(NmsUtil.GetString("webclient.script.timeout"), timeout));
			} finally {
				// Cancelled on every path so a late timer cannot interrupt this thread after the
				// wait has ended.
				timer.cancel();
			}
			result.setExitCode(p.exitValue());//Exit value
			// The exit code is set first; getExecResult then derives the execution status from the
			// captured output text.
			ScriptUtil.getInstance().getExecResult(result, buffer.toString()); //To find script execution status
			if (col.isAlive()) {
				col.interrupt();
			}
		} finally {
			if (p != null) {
				// Destroying in finally ends a script still running after a timeout.
				p.destroy();
			}
		}
		return result;
    }
    /**
     * Reads the process output with the CHAR_ENCODING parameter and joins lines with "\n", leaving
     * no trailing newline; read errors are logged and whatever was read so far is kept.
     */
    private class CommandOutputListener extends Thread {
    	Process p;
    	StringBuilder sb;  	
		public CommandOutputListener(Process p, StringBuilder sb){
			this.p = p;
			this.sb = sb;
		}
			public void run() {
				Scanner s = null;
				try {
					s = new Scanner(new BufferedReader(new InputStreamReader(p.getInputStream(), NmsUtil.getParameter("CHAR_ENCODING"))));
					if (s.hasNextLine()) {
						sb.append(s.nextLine());
					}
					while (s.hasNextLine()) {
						sb.append("\n").append(s.nextLine());
					}	
				} catch(Exception ex) {
					OpManagerLogger.printErr(3, "Exception while reading output for the command.", ex);
				} finally {
					try {
						if (s != null) {
							s.close();
						}
					}catch (Exception ex) {
						OpManagerLogger.printErr(3, "Exception while closing Scanner.", ex);
					}
				}

				
			 }
   }
    /**
     * Writes the whole script body in the configured CHAR_ENCODING, replacing any existing file at
     * that path; a failure while closing is only logged.
     */
    private void writeScriptToFile(String fileName, String scriptBody) throws Exception
    {
		BufferedWriter bw	=	null;
		try {
			bw = new BufferedWriter(new PrintWriter(new File(fileName), NmsUtil.getParameter("CHAR_ENCODING")));
			bw.write(scriptBody);
		} finally {
			try {
				if (bw != null) {
					bw.close();
				}
			} catch (Exception ex) {
				OpManagerLogger.printErr(1, "SCRIPT:: Exception Occured", ex);
			}
		}
	}
	/**
	 * Timer task that interrupts the thread blocked in waitFor, turning an elapsed timeout into an
	 * InterruptedException there.
	 */
	private class InterruptCommand extends TimerTask {
		Thread target = null;
		public InterruptCommand(Thread target){
			this.target=target;	
		}
		public void run() {
			target.interrupt();
		}
	}
}
