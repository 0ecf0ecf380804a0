/*
 * Passes remote agent requests, with credentials and server details, to native methods, and turns
 * numeric result codes into localized messages. getInstance lazily creates one shared instance,
 * whose constructor loads the native library only when the OS name contains "Windows". The public
 * ManageAgent fills in the web server port, read from the server XML on first use and then cached,
 * before calling the native overload. getErrorCodeForWindowsErrCode maps Windows error numbers
 * into the 600xx codes that getErrorMsgForErrorCode turns into text.
 */
package com.calvodex.opmanager.agent;

import com.adventnet.netflow.dbutils.PortCheckerUtil;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsUtil;
import com.calvodex.opmanager.agent.logger.AgentLogger;

import java.text.MessageFormat;
import java.util.HashMap;

public class AgentRemInstaller {
    
    /**
     * Stays null until the first getInstance call, which assigns it under the class lock.
     */
    private static AgentRemInstaller remInstaller = null;
    /**
     * 0 means the port has not been read yet, so ManageAgent looks it up whenever it is still 0.
     * The field is public and static, so other code may set it and skip the lookup.
     */
    public static int productServerPort = 0;
    
    /* Windows error codes returned by the native installer */
    private static final long  ERROR_BAD_NETPATH           = 53l;
    private static final long  ERROR_LOGON_FAILURE         = 1326l;
    private static final long  ERROR_NO_NET_OR_BAD_PATH    = 1203l;
    private static final long  ERROR_NOT_ENOUGH_SERVER_MEMORY    = 1130l;
    private static final long  ERROR_ACCESS_DENIED         = 5l;
    private static final long  ERROR_INVALID_PARAMETER	   = 87l;
    private static final long  ERROR_BAT_NETNAME	       = 67l;
    
    
    
    /**
     * The outer null check avoids taking the lock once the instance exists. The inner check stops
     * two threads that both saw null from creating two instances.
     */
    public static AgentRemInstaller getInstance(){
        if(remInstaller == null){
            synchronized(AgentRemInstaller.class){
            remInstaller=remInstaller==null?new AgentRemInstaller():remInstaller;
            }
        }
        return remInstaller;
    }
    
    private AgentRemInstaller(){
        // On other systems the instance is still created, but calling any of its native methods
        // throws UnsatisfiedLinkError, because no implementation is linked.
        if(System.getProperty("os.name").indexOf("Windows")!=-1){
            System.loadLibrary("RemAgentInstaller");
        }else{
           AgentLogger.printLog(1,"[RemAgentInstaller]:- Agent Installation can be instantiated only when server is running in Windows OS.");
        }
    }
    
    /**
     * Prefers HTTPS_PORT and falls back to HTTP_PORT. With HTTP_PORT "80" and HTTPS_PORT "8443"
     * the cache becomes 8443. A parse failure, an empty map or a non-numeric port leaves the cache
     * at 0 and logs the error, so the next ManageAgent call retries.
     */
    private void updateServerPortCache(){
		try {
                PortCheckerUtil portCheck =new PortCheckerUtil(); 
                portCheck.parseXml(FileConstants.SERVER_XML);
				HashMap map =portCheck.getWebServerPort();
				if(map!=null && !map.isEmpty()){
                    String productServerPortStr = (String) (map.get("HTTPS_PORT")!=null?map.get("HTTPS_PORT"):map.get("HTTP_PORT"));
					if(productServerPortStr != null){
						productServerPort = Integer.parseInt(productServerPortStr);
					}
				}
                        } catch (Exception ex) {
                            AgentLogger.printErr(1, "[RemAgentInstaller-initialization]:- Unable to get Server Web Port.", ex);
                        }
    }
    
    
    /**
     * Synchronized on the instance, so only one remote operation runs at a time. If the port
     * lookup fails, the native call receives port 0.
     */
    public synchronized long ManageAgent(boolean jIsInstall, String jDestMachineName, String jUserName, String jDomainName, String jPassword, String jSrcDirMSI, boolean isSecServer, String jProductServerName, String jServerIPAddress, String jProtocol, String jAgentVersion, boolean jUseInstaller) throws Exception{
        if(productServerPort == 0){
            updateServerPortCache();//first time get the port from server.xml and cache for future usage
        }
        return ManageAgent(jIsInstall, jDestMachineName, jUserName, jDomainName, jPassword, jSrcDirMSI, isSecServer, jProductServerName, jServerIPAddress, productServerPort, jProtocol, jAgentVersion, jUseInstaller);
    }
    
    /**
     * Implemented in the native library loaded by the constructor. In the code here, only the
     * public overload calls it.
     */
    private native long ManageAgent(boolean isInstall, String destMachineName, String userName, String domainName,
                               String password, String srcDirMSI, boolean isSecServer, String productServerName,
                               String serverIPAddress, int serverPort, String protocol,
                               String agentVersion, boolean useInstaller) throws Exception;
    
    /**
     * Native like ManageAgent, so it works only once the library has been loaded on Windows.
     */
    public native String pocoEncryptString(String plainText) throws Exception;
    public native String pocoDecryptString(String encryptedText)throws Exception;

    /**
     * Matches the code through a fixed chain. For most codes, deviceName fills the message pattern
     * through MessageFormat; 8105, 8113 and 8114 return their text unformatted. Codes 0 and 8104
     * both give the success message, and 8106 and 8107 share one message. Any other code,
     * including 8110, gets the generic failure text, for example 60006 gives the credential
     * failure message for that device.
     */
    public static String getErrorMsgForErrorCode(long errCode, String deviceName) {
        String errMsg = null;
        if(errCode == 8113) {
                errMsg = NmsUtil.GetString("webclient.api.agent.checksum.failure");
        }
        else if(errCode == 8114) {
                errMsg = NmsUtil.GetString("webclient.api.deploy.agent.filenotfound");
        }
        else if (errCode == 8101) {
                errMsg = MessageFormat.format(NmsUtil.GetString("webclient.api.deploy.agent.intfexist"), deviceName);
        }
        else if (errCode == 8102) {
        	errMsg = MessageFormat.format(NmsUtil.GetString("webclient.api.deploy.agent.failstale"), deviceName);
        }
        else if (errCode == 8103) {
        	errMsg = MessageFormat.format(NmsUtil.GetString("webclient.api.deploy.agent.failure.vhost"), deviceName);
        }
        else if(errCode ==8112){
            errMsg = MessageFormat.format(NmsUtil.GetString("webclient.api.deploy.agent.device.alreadyexist"), deviceName);
        }
        else if (errCode == 0 ||errCode == 8104) {//8104->Success
            errMsg = MessageFormat.format(NmsUtil.GetString("webclient.api.deploy.agent.success"), deviceName);
            }
        else if (errCode == 8105) {
            errMsg = NmsUtil.GetString("webclient.api.deploy.agent.notexist");
        } 
        else if(errCode==8106){
            errMsg = MessageFormat.format(NmsUtil.GetString("webclient.api.deploy.agent.alreadyexist"), deviceName);
        }
        else if(errCode==8107){
            errMsg = MessageFormat.format(NmsUtil.GetString("webclient.api.deploy.agent.alreadyexist"), deviceName);
        }
        else if(errCode==8108){
            errMsg = MessageFormat.format(NmsUtil.GetString("webclient.api.deploy.agent.needupgrade"), deviceName);
        }
        else if(errCode==8109){
            errMsg = MessageFormat.format(NmsUtil.GetString("webclient.api.deploy.agent.diffserver"), deviceName);
        }
        else if(errCode==60005){ 
            errMsg = MessageFormat.format(NmsUtil.GetString("webclient.api.deploy.agent.failure.networkpath"), deviceName);
        }
        else if(errCode==60006){
            errMsg = MessageFormat.format(NmsUtil.GetString("webclient.api.deploy.agent.failure.credential"), deviceName);
        }
        else if(errCode==60007){
             errMsg = MessageFormat.format(NmsUtil.GetString("webclient.api.deploy.agent.failure.networkprovider"), deviceName);
        }
        else if(errCode==60008){
            errMsg = MessageFormat.format(NmsUtil.GetString("webclient.api.deploy.agent.failure.storage"), deviceName);
        }
        else if(errCode==60009){
            errMsg = MessageFormat.format(NmsUtil.GetString("webclient.api.deploy.agent.failure.access"), deviceName);
        }
        else if(errCode==60011){//ERROR_INVALID_PARAMETER 
            errMsg = MessageFormat.format(NmsUtil.GetString("webclient.api.deploy.agent.failure.invalidparam"), deviceName);
        }
		else{
			errMsg = MessageFormat.format(NmsUtil.GetString("webclient.api.deploy.agent.failure"), deviceName);
		}
        return errMsg;
    }
    
    
    /**
     * 53 and 67 both give 60005, 1326 gives 60006, 1203 gives 60007, 1130 gives 60008, 5 gives
     * 60009, 87 gives 60011, and anything else gives 8110. For example, logon failure 1326 becomes
     * 60006, which getErrorMsgForErrorCode renders as the credential message.
     */
    public static int getErrorCodeForWindowsErrCode(long errCode){
        if(errCode==ERROR_BAD_NETPATH || errCode==ERROR_BAT_NETNAME){
        	//a bad network name is treated as a wrong network path
            return 60005;
        }else if(errCode==ERROR_LOGON_FAILURE){
            return 60006;
        }else if(errCode==ERROR_NO_NET_OR_BAD_PATH){
            return 60007;
        }else if(errCode==ERROR_NOT_ENOUGH_SERVER_MEMORY){
            return 60008;
        }else if(errCode==ERROR_ACCESS_DENIED){
            return 60009;
        }else if(errCode==ERROR_INVALID_PARAMETER){//ERROR_INVALID_PARAMETER = 87l;
            return 60011;
        }else{
            return 8110;//default error.
        }
    }	
}
