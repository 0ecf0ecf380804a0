package com.adventnet.me.opmanager.server.script;

import com.adventnet.cli.CLIMessage;
import com.adventnet.cli.CLISession;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.audit.AuditUtil;
import com.adventnet.me.opmanager.server.hostresource.CLITelnetHandler;
import com.adventnet.me.opmanager.server.hostresource.HRDetails;
import com.adventnet.me.opmanager.server.util.APIThreadLocal;
import com.adventnet.me.opmanager.server.util.MODBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.me.opmanager.watchdog.dc.FailedPDUtil;
import com.adventnet.nms.poll.PollingInfo;
import com.adventnet.nms.util.NmsUtil;

import java.net.InetAddress;
import java.text.MessageFormat;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.locks.ReentrantLock;

public class CLIScriptExecutor {
    ReentrantLock lock;
    private boolean isPromptEnabled;
    private boolean scriptInProgress;
    boolean isInitialized;
    private String userDir;
    private String cmd;
    private final static String COMMAND_PROMPT = "OPM_SCRIPT";
    private CLISession cliSession;
    private CLITelnetHandler telnetHandler = CLITelnetHandler.getInstance();
    private String errMsg;
    private String key;
    long lastExecutedTime;

    public void initialize(Properties hostProps, boolean isDedicated) throws ScriptExecutionException {
        if (isDedicated) {
            lock = new ReentrantLock(true);
        } else {
            key = hostProps.getProperty("dnsName", hostProps.getProperty("agentName")) + "-"+hostProps.getProperty("userName");
            lock = CLIScriptExecutionHandler.getInstance().getLock(key);
        }
        openConnection(hostProps);
        isInitialized = true;
    }

    private void openConnection(Properties hostProps) throws ScriptExecutionException {
        try {
            cliSession = telnetHandler.getDedicatedSession(hostProps);
            cliSession.setIgnoreSpecialCharacters(true);
        } catch (Exception ex) {
            String deviceName = hostProps.getProperty("agentName");
            OpManagerLogger.printErr(1, "SCRIPT:: Exception while connect to the device: " + deviceName, ex);
            if (ex instanceof RuntimeException) {
                errMsg = NmsUtil.GetString("webclient.general.unknownerror");
                throw new ScriptExecutionException(errMsg, ex);
            }
            errMsg = ex.getMessage();
            throw new ScriptExecutionException(errMsg, ex);
        }
    }

    public String getErrorMsg() {
        return errMsg;
    }

    public ScriptResult executeScript(ScriptObject scriptObject) {
        ScriptResult result = new ScriptResult();
        String fileNameWithDir = "";
        result.setDataType(scriptObject.getDataType());
        result.setScriptID(scriptObject.getScriptID());
        PollingInfo pinfo = scriptObject.getPollingInfo();
        long t1 = 0, t2 = 0;
        lock.lock();
        try {
            scriptInProgress = true;
            ScriptUtil util = ScriptUtil.getInstance();
            String ext = util.getFileExtension(scriptObject.getCmdLine());
            if (!isPromptEnabled) {
                setPrompt(cliSession);
            }
            if (userDir == null && scriptObject.getWorkingDir().startsWith("${UserHomeDir}")) {
                userDir = getUserDir(cliSession);
            }
            String workingDir = getWorkingDir(cliSession, scriptObject);
            String fileName = util.getScriptFileName(Long.toString(scriptObject.getScriptID()));
            fileNameWithDir = workingDir + "/" + fileName;
            fileNameWithDir = (ext != null && !ext.equals("")) ? (fileNameWithDir + ext) : fileNameWithDir;
            OpManagerLogger.printLog(4, "SCRIPT:: CLIScriptExecutor:: fileNameWithDir: " + fileNameWithDir);
            uploadFileUsingCat(cliSession, scriptObject.getScriptBody(), fileNameWithDir);
            changeMode(cliSession, fileNameWithDir);
            String cmdLine = getFormattedCmdLine(scriptObject, fileName);
            t1 = System.currentTimeMillis();
            String output = runScriptAndGetOutput(cliSession, cmdLine, fileName, scriptObject.getTimeout());
            t2 = System.currentTimeMillis();
            util.getExecResult(result,output);
            result.setExitCode(getExitCode(cliSession));
            OpManagerLogger.printLog(4, "SCRIPT:: Execution finished. ScriptID:" + scriptObject.getScriptID() + "; Script Result:" + result);
        } catch (ScriptExecutionException ex) {
            OpManagerLogger.printErr(1, scriptObject.logString() + "ScriptExecutionException Occured", ex);
            result.setExitCode(4);
            result.setMessage(scriptObject.getMonitorName()+":"+ex.getMessage());
            result.setErrMessage(ex.getMessage());
            if (FailedPDUtil.isWatchDogEnabled()) {
                result.setStopDataColl(true);
            }
            return result;
        } catch (Exception ex) {
            OpManagerLogger.printErr(1, scriptObject.logString() + "SCRIPT:: Exception Occured", ex);
            result.setExitCode(4);
            result.setMessage(scriptObject.getMonitorName()+":" + NmsUtil.GetString("webclient.general.unknownerror"));
            result.setErrMessage(NmsUtil.GetString("webclient.general.unknownerror"));
            if (FailedPDUtil.isWatchDogEnabled()) {
                result.setStopDataColl(true);
            }
            return result;
        } finally {
            deleteFile(cliSession, fileNameWithDir);
            lastExecutedTime = System.currentTimeMillis();
            scriptInProgress = false;
            if(pinfo!=null && t2 > 0){
                pinfo.setReqToDevTime(t1);
                pinfo.setReqProcessOffset(t1, System.currentTimeMillis(), true);
                result.setPollInfo(pinfo);
            }
            lock.unlock();
        }
        return result;
    }

    private String getFormattedCmdLine(ScriptObject scriptObject, String fileName) {
        String cmdLine = scriptObject.getCmdLine();
        cmdLine = cmdLine.replace("${FileName}", fileName).replace("${DeviceName}", scriptObject.getDNSName())
                .replace("${SNMPRead}", scriptObject.getOpManagerObject().getCommunity()).
                replace("${IPAddress}", scriptObject.getOpManagerObject().getIpAddress()).
                replace("${DisplayName}", MODBUtil.getInstance().getDisplayName(scriptObject.getDeviceName()));
        if (cmdLine.contains("${pollUsing}")) {
            cmdLine = cmdLine.replace("${pollUsing}", APIUtil.getInstance().getPollUsing(scriptObject.getDeviceName()));
        }
        HRDetails hrDet = scriptObject.getHRDetails();
        cmdLine = (hrDet != null) ? cmdLine.replace("${UserName}", hrDet.getUserName()).replace("${Password}", hrDet.getPassWord()) : cmdLine;
        return cmdLine;
    }

    private String runScriptAndGetOutput(CLISession cliSession, String cmdLine, String fileName, int timeout) throws Exception {
        CLIMessage cliMessage = executeCmd(cliSession, cmdLine, false, false, null, timeout*1000);
        String output = cliMessage.getData().trim();
        // The command line may carry credentials, so only the script file name is logged
        OpManagerLogger.printLog(4, "SCRIPT:: CLIScriptExecutor:: " + fileName + " command output: " + output);
        if (cliMessage.getPartialResponse()) {
            OpManagerLogger.printLog(4, "CLIScriptExecutor:: Ctrl+C command output: " + executeCommand(cliSession, "\u0003"));
            throw new ScriptExecutionException(MessageFormat.format(NmsUtil.GetString("webclient.script.timeout"), timeout));
        }
        return output;
    }

    private void uploadFileUsingCat(CLISession cliSession, String scriptContent, String fileName) throws Exception {
        cmd = "cat>" + fileName;
        cliSession.setCLIPrompt(cmd);
        String output = executeCommand(cliSession, cmd);
        OpManagerLogger.printLog(4, "SCRIPT:: CLIScriptExecutor::" + cmd + " command output: " + output);
        cliSession.setCLIPrompt(" ");
        output = executeCommand(cliSession, scriptContent);
        OpManagerLogger.printLog(4, "SCRIPT:: CLIScriptExecutor::upload script output: " + output);
        cliSession.setCLIPrompt(COMMAND_PROMPT);
        output = executeCommand(cliSession, "\u0004");
        OpManagerLogger.printLog(4, "SCRIPT:: CLIScriptExecutor:: Ctrl+D command output : " + output);
    }

    private int getExitCode(CLISession cliSession) throws Exception {
        String output = executeCommand(cliSession, "echo $?");
        OpManagerLogger.printLog(4, "SCRIPT:: CLIScriptExecutor::getExitCode: " + output);
        return Integer.valueOf(output);
    }

    private void changeMode(CLISession cliSession, String fileName) throws Exception {
        String output = executeCommand(cliSession, cmd = "chmod +x " + fileName);
        OpManagerLogger.printLog(4, "SCRIPT:: CLIScriptExecutor:: " + cmd + " command output : " + output);
    }

    private String getUserDir(CLISession cliSession) throws Exception {
        String output;
        cmd = "cd ~;pwd";
        output = executeCommand(cliSession, cmd);
        OpManagerLogger.printLog(4, "SCRIPT:: CLIScriptExecutor::" + cmd + " command ouput : " + output);
        return output;
    }

    private String getWorkingDir(CLISession cliSession, ScriptObject scriptObject) throws Exception {
        String workingDir = scriptObject.getWorkingDir();
        // Relative or malformed paths are audited and rejected
        if(workingDir.contains("../")|| workingDir.contains("..\\") || workingDir.endsWith("..") ||
                workingDir.contains("\\\\") || workingDir.contains("//")){
            OpManagerLogger.printLog(1, "Script - workingDir - Filepath is not complete path : "+workingDir);
            Properties auditProps = new Properties();
            Map auditOperations = OpManagerServerUtil.auditOperations;
            auditProps.put("OPERATIONID", auditOperations.get("webclient.audit.script.testScript") + "");
            auditProps.put("TIME", System.currentTimeMillis()+"");
            auditProps.put("DESCRIPTION", scriptObject.getMonitorName()+" - "+MessageFormat.format(NmsUtil.GetString("webclient.script.workingdir.notcompletepath"), workingDir));
            auditProps.put("LEVEL",1);
            auditProps.put("MOID", MODBUtil.getInstance().getMoID(scriptObject.getDeviceName())+"");
            Properties auditMap = (Properties) APIThreadLocal.get();
            if(auditMap == null || (auditMap != null && (!auditMap.containsKey("USERNAME") && !auditMap.containsKey("CLIENTADDRESS")))){
                auditProps.put("USERNAME","System");
                try{
                    auditProps.put("CLIENTADDRESS", InetAddress.getLocalHost().getCanonicalHostName());
                }catch(Exception e){e.printStackTrace();}
            }
            AuditUtil.getInstance().auditEntry(auditProps);
            throw new ScriptExecutionException(MessageFormat.format(NmsUtil.GetString("webclient.script.workingdir.notcompletepath"), workingDir));
        }
        boolean isTempDir = false;
        if (workingDir.equals("${TempDir}")) {
            workingDir = "/tmp";
            isTempDir = true;
        } else if (workingDir.startsWith("${UserHomeDir}")) {
            workingDir = workingDir.replace("${UserHomeDir}", userDir);
        }
        String output = executeCommand(cliSession, cmd = "cd " + workingDir);
        OpManagerLogger.printLog(4, "SCRIPT:: CLIScriptExecutor::" + cmd + " command output : " + output);
        cmd = "echo $?";
        int errCode = Integer.valueOf(executeCommand(cliSession, "echo $?"));
        if (errCode != 0) {
            OpManagerLogger.printLog(4, "SCRIPT::" + cmd + " command output : " + errCode);
            if (!isTempDir) {
                throw new ScriptExecutionException(MessageFormat.format(NmsUtil.GetString("webclient.script.workingdirchangefailed"), output));
            } else {
                workingDir = ".";
            }
        }
        return workingDir;
    }

    private void setPrompt(CLISession cliSession) throws Exception {
        cmd = "PS1='" + COMMAND_PROMPT + "'";
        String prompt = cmd + "\r\n" + COMMAND_PROMPT;
        String output = executeCommand(cliSession, cmd, true, true, prompt, 10 * 1000);
        OpManagerLogger.printLog(4, "SCRIPT:: CLIScriptExecutor:: " + cmd + " command output: " + output);
        isPromptEnabled = true;
        cliSession.setCLIPrompt(COMMAND_PROMPT);
    }

    private void deleteFile(CLISession cliSession, String fileName) {
        try {
            String output = executeCommand(cliSession, cmd = "rm -f " + fileName);
            OpManagerLogger.printLog(4, "SCRIPT:: CLIScriptExecutor::" + cmd + " command output : " + output);
        } catch (Exception ex) {
            OpManagerLogger.printErr(1, "SCRIPT:: Exception Occured", ex);
        }
    }

    private String executeCommand(CLISession cliSession, String command, boolean isPromptEcho, boolean isCommandEcho, String prompt, int milliSeconds) throws ScriptExecutionException {
        try {
            return telnetHandler.executeCommand(cliSession, command, isPromptEcho, isCommandEcho, prompt, milliSeconds);
        } catch (Exception ex) {
            OpManagerLogger.printErr(1, "SCRIPT:: CLIScriptExecutor:: Exception while executing the command: " + command, ex);
            removeExecutor();
            String msg = ex.getMessage().contains("Timed out") ? " Request Timed out" : NmsUtil.GetString("webclient.script.commandexecfailed");
            throw new ScriptExecutionException(msg);
        }
    }

    private CLIMessage executeCmd(CLISession cliSession, String command, boolean isPromptEcho, boolean isCommandEcho, String prompt, int milliSeconds) throws ScriptExecutionException {
        try {
            return telnetHandler.executeCmd(cliSession, command, isPromptEcho, isCommandEcho, prompt, milliSeconds);
        } catch (Exception ex) {
            // The script command line may carry credentials, so it is not logged
            OpManagerLogger.printErr(1, "SCRIPT:: CLIScriptExecutor:: Exception while executing the script command", ex);
            removeExecutor();
            String msg = ex.getMessage().contains("Timed out") ? " Request Timed out" : NmsUtil.GetString("webclient.script.commandexecfailed");
            throw new ScriptExecutionException(msg);
        }
    }

    private String executeCommand(CLISession cliSession, String command) throws ScriptExecutionException {
        return executeCommand(cliSession, command, false, false, null, 10 * 1000);
    }

    private void removeExecutor(){
        try{
            close();
            cliSession.getCLIProtocolOptions().getProperties();
            CLIScriptExecutionHandler.getInstance().removeExecutor(key);
        }catch(Exception e){
         OpManagerLogger.printErr(1, "SCRIPT:: CLIScriptExecutor:: Exception while removing executor: ",e);
        }
    }

    public boolean isScriptInProgress() {
        return scriptInProgress;
    }
    
    public CLISession getCLISession(){
        return cliSession;
    }

    public void close() throws Exception {
        if(cliSession !=null){
            cliSession.close();
        }
    }
}
