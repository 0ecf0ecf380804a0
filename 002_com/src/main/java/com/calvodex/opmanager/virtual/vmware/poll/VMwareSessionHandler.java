/*
 * Keeps one shared cache of vSphere ServerConnection and ServiceContent objects, keyed by
 * lower-cased device name. getInstance builds the single instance, registers a JVM shutdown hook
 * and starts a timer that probes every cached connection with currentTime and drops the dead ones.
 * getVimService first returns a cached live service; otherwise it reads the stored credentials,
 * opens a session through createVMwareSession and caches it. shutDown cancels the timer, logs out
 * every cached connection and clears the singleton, so a later getInstance starts over.
 */
package com.calvodex.opmanager.virtual.vmware.poll;

import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.nms.util.NmsUtil;
import com.calvodex.opmanager.virtual.util.VirtualLogger;
import com.calvodex.opmanager.virtual.vmware.util.VMwareCredInfo;
import com.calvodex.opmanager.virtual.vmware.util.VMwareCredentialUtil;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.ServiceContent;
import com.vmware.vim25.VimPortType;
import com.vmware.vim25.mo.ServerConnection;
import com.vmware.vim25.mo.ServiceInstance;

import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VMwareSessionHandler {

	/**
	 * Created lazily in getInstance and reset to null by shutDown.
	 */
	private static VMwareSessionHandler user_session =null;
	
	/**
	 * Set to true by shutDown; nothing shown here sets it back to false.
	 */
	public static boolean shutdown =false;
	/**
	 * Maps a lower-cased device name to its ServerConnection; every read and write lower-cases the
	 * key first.
	 */
	private Map viConnectionMap =new HashMap();
	/**
	 * Holds the ServiceContent for each device under the same lower-cased keys as viConnectionMap.
	 */
	private Map viServiceContentMap =new HashMap();
	private Timer timer =null;
	
	/**
	 * The keep-alive period in seconds; 1200 * 1000L gives 1,200,000 ms, which is 20 minutes
	 * between checks.
	 */
	final static int KEEPALIVE_DELAY_SEC = 1200;

	/**
	 * Passed to currentTime as the target of each liveness probe; its type and value are both set
	 * to "ServiceInstance" in the static block.
	 */
	public static final ManagedObjectReference SERVICE_INSTANCE_MOR =

		new ManagedObjectReference();

	/**
	 * Used by escapeSpecialChars to look up the HTML entity for each matched < or > character.
	 */
	static Map<String, String> escapeHTMLChars = new HashMap<String, String>(
			3);

	static {
		SERVICE_INSTANCE_MOR.set_value("ServiceInstance");
		SERVICE_INSTANCE_MOR.setType("ServiceInstance");
		escapeHTMLChars.put(">", "&gt;");
		escapeHTMLChars.put("<", "&lt;");
	}
	
	static Object lockObject =new Object(); 

	/**
	 * Synchronized so that concurrent first calls build only one instance, which registers one
	 * hook and one timer.
	 */
	public static synchronized VMwareSessionHandler getInstance(){
		if(user_session ==null){
			user_session =new VMwareSessionHandler();
			user_session.init();
		}
		return user_session;
	}
	
	private void init(){
		addShutdownHook();
		keepAliveSession();
	}
	
	private void addShutdownHook(){
		Runtime.getRuntime().addShutdownHook(new Thread(){
			public void run(){
				shutDown();
			}
			
		});
		
	}
	
	/**
	 * Runs from the shutdown hook and can also be called directly. The values are copied into an
	 * array before the logout loop.
	 */
	public void shutDown(){
		shutdown =true;
		if (timer !=null) {
			timer.cancel();
		}
		Collection sessionObjList =viConnectionMap.values();			
		ServerConnection[] valArr =(ServerConnection[]) sessionObjList.toArray(new ServerConnection[sessionObjList.size()]);
		int size =valArr.length;
		for (int j=0; j< size; j++) {
			ServerConnection sc =valArr[j];
			sc.logout();
		}
		user_session =null;
	}
	
	/**
	 * The task first runs immediately (delay 0) and then at a fixed rate of KEEPALIVE_DELAY_SEC.
	 */
	private void keepAliveSession(){
		timer = new Timer();
		// Schedule tasks
		try {
			timer.scheduleAtFixedRate(new TimerTask() {
				
				
				public void run() {
					long startTime = System.currentTimeMillis();
					List cleanUpList = new ArrayList(2);
					int size = viConnectionMap.size();
					printDebug(" vmware.keepalive.session.size  " + size);
					// A snapshot of the keys is taken, so the loop iterates a fixed array rather
					// than the live map. A failure on one device is logged and the loop moves on
					// to the next.
					String devNameArr[] = (String[]) viConnectionMap.keySet()
							.toArray(new String[size]);
					for (int k = 0; k < size; k++) {
						String deviceName = null;
						try {
							deviceName = devNameArr[k];
							ServerConnection sc = getServerConnection(deviceName);
							boolean alive = isAlive(sc);
							if (!alive) {
								cleanUpList.add(deviceName);
							}
							printDebug("KeepAlive check for " + deviceName + " : "
									+ alive);

						} catch (Exception e) {
							VirtualLogger.printErr(1,
									" Error occured on sending keep alive : " + deviceName,
									e);
						}
					}
					int limit = cleanUpList.size();
					for (int i = 0; i < limit; i++) {
						String devName = (String) cleanUpList.get(i);
						// Only the connection entry is removed here; the device's ServiceContent
						// entry stays in viServiceContentMap.
						viConnectionMap.remove(devName.toLowerCase());
					}
					long endTime = System.currentTimeMillis();
					printDebug(" vmware.keepalivecheck.totaltime "
							+ (endTime - startTime) / 1000 + "msec");
				}
			}, 0, KEEPALIVE_DELAY_SEC * 1000L);
		} catch (Exception e) {
			VirtualLogger.printErr(1,
					" Error occured in scheduled keepSessionAlive Check ", e);
		}
	
			
	}
	
	/**
	 * Sends currentTime to the service as a probe. A null service or any exception from the call
	 * yields false.
	 */
	public boolean isAlive(VimPortType service) {
		boolean alive = false;
		if (service == null) {
			return alive;
		}
		try {
			service.currentTime(SERVICE_INSTANCE_MOR);
			alive = true;
		} catch (Exception e) {
			printDebug("vmware.keepalivecheck.failed");
		}
		return alive;
	}

	public boolean isAlive(ServerConnection sc) {
		boolean alive = false;
		if (sc == null) {
			return alive;
		}
		VimPortType service = sc.getVimService();
		try {
			service.currentTime(SERVICE_INSTANCE_MOR);
			alive = true;
		} catch (Exception e) {
			printDebug("vmware.keepalivecheck.failed");
		}
		return alive;
	}

	/**
	 * Returns null in the standard edition, when no connection is cached, or when the probe fails.
	 * A cached connection that fails the probe is not removed here.
	 */
	public VimPortType getVimServiceIfExists(String deviceName) {
		if(NmsUtil.isOPMStandardEdition){
	        return null;
	    }
		ServerConnection sc = getServerConnection(deviceName);
		if (sc == null) {
			return null;
		}
		VimPortType service = sc.getVimService();
		if (isAlive(service))
			return service;
		
		return null;
	}

	
	/**
	 * Always uses the https protocol and returns the raw map from createVMwareSession.
	 */
	public Map getServerConnection(String devName,String userName,String pWord, int port) throws Exception{
		return createVMwareSession(devName,userName,pWord,port,"https");
	}
	
	public void logOutServerConnection(ServerConnection sc) throws Exception {
		sc.logout();
	}

	/**
	 * Synchronized so concurrent callers for a device do not each open a new session. It returns
	 * null when there is no live cached service and no stored credential.
	 */
	public synchronized VimPortType getVimService(String deviceName) throws Exception{
		VimPortType vimService = getVimServiceIfExists(deviceName);
		if(vimService != null) {
			return vimService;
		}
		VMwareCredInfo credInfo = VMwareCredentialUtil.getInstance().getVMwareServerMOCredential(deviceName);
		if(credInfo == null) {
			return null;
		}
		else{
			vimService = getVimService(deviceName, credInfo, Boolean.TRUE);
		}
			return vimService;	
	}
			
	/**
	 * Returns null when no session could be opened. With updateCache true the connection is cached
	 * under devName; with false it is logged out before the service is returned.
	 */
	public VimPortType getVimService(String devName, VMwareCredInfo viCredInfo, boolean updateCache) throws Exception {
		Map sConnection = createVMwareSession(devName, viCredInfo.getUserName(), viCredInfo.getPassword(), viCredInfo.getPort(), viCredInfo.getProtocol());
		if(sConnection.isEmpty()) {
			return null;
		}
		ServerConnection sc = (ServerConnection) sConnection.get("ServerConnection");
		ServiceContent serviceContent = (ServiceContent) sConnection.get("ServiceContent");
		
		VimPortType vimService = null;
		if(sc != null) {
			vimService = sc.getVimService();
			if(vimService != null)
			{
				if(updateCache) 
				{
					updateNewConnection(devName, sc, serviceContent);
				}
				else {
					sc.logout();
				}
			}
		}
		return vimService;
		}

	public synchronized Map createVMwareSession(String devName,String userName,String password, int port,String protocol) throws Exception {
	    
	    if(NmsUtil.isOPMStandardEdition){
	        return Collections.EMPTY_MAP;
	    }
	    
	    String collectMachineName = APIUtil.getInstance().getPollUsing(devName);
        collectMachineName = collectMachineName == null ? devName : collectMachineName;
	    
	    String apiFolder ="sdk";
	    StringBuilder urlBuf = new StringBuilder("https");
		urlBuf.append("://");
		urlBuf.append(collectMachineName);
		// Port is only added to the URL when it is in the valid range
		if(port<1 || port>65535 )
	    {
	    }
	    else
	    {
	    	urlBuf.append(":");
	    	urlBuf.append(port);
	    }
		urlBuf.append("/");
		urlBuf.append(apiFolder);
		String urlStr =urlBuf.toString();
		
		
		
		try{
			ServiceInstance si =new ServiceInstance(new URL(urlStr),userName,password,true);
			// Clears the local credential references once the login call has used them.
			userName = null;
			password =null;
			ServerConnection sc =si.getServerConnection();
			ServiceContent content =si.getServiceContent();
				// The map keys "ServiceContent" and "ServerConnection" are the ones getVimService
				// reads back.
				if(sc != null && sc.getVimService() != null) 
				{
					Map toRet = new HashMap(2);
					toRet.put("ServiceContent", content);
					toRet.put("ServerConnection", sc);
					return toRet;
				}
				else {
					sc.logout();
					return Collections.EMPTY_MAP;
				}
		}catch(Exception e){
			VirtualLogger.printErr(1,
								"VMwareSessionHandler : Error occured in establishing session : "+devName, e);
			throw e;
		}
	}
	
	private void updateNewConnection(String deviceName, ServerConnection sConnection,ServiceContent sContent) {
		deviceName = deviceName.toLowerCase();;
		viConnectionMap.put(deviceName,sConnection);
		viServiceContentMap.put(deviceName,sContent);		
		
	}

	/**
	 * Replaces each < or > with its entity from escapeHTMLChars; for example, "a<b>" becomes
	 * "a&lt;b&gt;".
	 */
	private static String escapeSpecialChars(String userInput) {
		Pattern p = Pattern.compile("[<>]");
		Matcher m = p.matcher(userInput);
		StringBuffer sb = new StringBuffer();
		String replaceStr;
		while (m.find()) {
			replaceStr = m.group();
			m.appendReplacement(sb, escapeHTMLChars.get(replaceStr));
		}
		m.appendTail(sb);
		return sb.toString();
	}
	
	/**
	 * Removes the cached content and then removes the connection, which also logs that connection
	 * out.
	 */
	public void clearServerSessions(String devName) {
		removeServiceContent(devName);
		removeServerConnection(devName);
		VirtualLogger.printLog(1, "Cleared VMware session from cache for "+devName);
	}
		
	public void removeServerConnection(String devName){
		ServerConnection sc =(ServerConnection) viConnectionMap.remove(devName.toLowerCase());
		if (sc !=null) {
			sc.logout();
		}
	}
	
	public void removeServiceContent(String deviceName) {
		viServiceContentMap.remove(deviceName.toLowerCase());
	}
	
	/**
	 * Returns null when no connection is cached for the device; the lookup ignores case because
	 * the key is lower-cased.
	 */
	public ServerConnection getServerConnection(String devName){
		ServerConnection sc =(ServerConnection) viConnectionMap.get(devName.toLowerCase());
		return sc;
	}
	
	public ServiceContent getServiceContent(String deviceName) {
		return (ServiceContent) viServiceContentMap.get(deviceName.toLowerCase());
	}
	
	private static void printDebug(String str){
		VirtualLogger.printLog(1, "[vimonitor.info] "+str);
	}
	
	/**
	 * Needs a cached connection for the device; when none exists, the null lookup result makes
	 * this call throw.
	 */
	public Calendar getVMwareServerClock(String deviceName) throws Exception{
		return getServerConnection(deviceName).getServiceInstance().currentTime();
	}

}
