/*
 * Keeps one process-wide set of logged-in vSphere API sessions, keyed by lowercased device name,
 * and hands out the VimPortType stub for a device. getInstance builds the single instance,
 * registers a JVM shutdown hook and starts a timer that probes every cached session, dropping dead
 * ones from the connection map. getVimService reuses a cached live session; otherwise it reads the
 * device's credentials and logs in through createVimService, which stores the connection and
 * service content through updateNewConnection. The two maps and the timer belong to the instance
 * and are shared by the timer thread and every caller.
 */
package com.calvodex.opmanager.vservers.poll.vmware;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.calvodex.opmanager.vservers.discovery.VIRediscoveryHandler;
import com.calvodex.opmanager.vservers.util.VICredentialUtil;
import com.calvodex.opmanager.vservers.vmware.VMWareAPIUtil;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.PerfInterval;
import com.vmware.vim25.ServiceContent;
import com.vmware.vim25.VimPortType;
import com.vmware.vim25.mo.ServerConnection;
import com.vmware.vim25.mo.ServiceInstance;

import java.net.URL;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VMWareSessionHandler {
    /**
     * Set by getInstance and cleared by shutDown, so a call after shutdown builds a new handler
     * with its own hook and timer.
     */
    private static VMWareSessionHandler user_session = null;
    /**
     * Raised by shutDown together with the flag on VIMonitorURLStreamHandler; nothing in this
     * class sets it back to false.
     */
    public static boolean shutdown = false;
    /**
     * Lowercased device name to its ServerConnection; entries are added only by
     * updateNewConnection and removed by the keep-alive task or removeServerConnection.
     */
    private Map viConnectionMap = new HashMap();
    /**
     * Lowercased device name to the ServiceContent from the same login; only removeServiceContent
     * removes entries, so the keep-alive cleanup leaves them in place.
     */
    private Map viServiceContentMap = new HashMap();
    private Timer timer = null;
    /**
     * 20 * 60 = 1200 seconds; the timer period is this value times 1000, that is 1,200,000 ms.
     */
    static final int KEEPALIVE_DELAY_SEC = 20 * 60; // in seconds
    /**
     * Filled in by the static block; isAlive passes it to currentTime as a cheap round trip to the
     * server.
     */
    public static final ManagedObjectReference SERVICE_INSTANCE_MOR = new ManagedObjectReference();
    static Object lockObject = new Object();
    /**
     * Character-to-entity table for escapeSpecialChars; every character its pattern can match has
     * an entry here.
     */
    static Map<String,String> escapeHTMLChars=new HashMap<String,String>();
    static{
    	SERVICE_INSTANCE_MOR.set_value("ServiceInstance");
        SERVICE_INSTANCE_MOR.setType("ServiceInstance");
        escapeHTMLChars.put("<", "&lt;");
        escapeHTMLChars.put(">", "&gt;");
        escapeHTMLChars.put("&", "&amp;");
        escapeHTMLChars.put("\"", "&quot;");
        escapeHTMLChars.put("\t", "&#009;");
        escapeHTMLChars.put("!", "&#033;");
        escapeHTMLChars.put("#", "&#035;");
        escapeHTMLChars.put("$", "&#036;");
        escapeHTMLChars.put("%", "&#037;");
        escapeHTMLChars.put("'", "&#039;");
        escapeHTMLChars.put("(", "&#040;");
        escapeHTMLChars.put(")", "&#041;");
        escapeHTMLChars.put("*", "&#042;");
        escapeHTMLChars.put("+", "&#043;");
        escapeHTMLChars.put(",", "&#044;");
        escapeHTMLChars.put("-", "&#045;");
        escapeHTMLChars.put(".", "&#046;");
        escapeHTMLChars.put("/", "&#047;");
        escapeHTMLChars.put(":", "&#058;");
        escapeHTMLChars.put(";", "&#059;");
        escapeHTMLChars.put("=", "&#061;");
        escapeHTMLChars.put("?", "&#063;");
        escapeHTMLChars.put("@", "&#064;");
        escapeHTMLChars.put("[", "&#091;");
        escapeHTMLChars.put("\\", "&#092;");
        escapeHTMLChars.put("]", "&#093;");
        escapeHTMLChars.put("^", "&#094;");
        escapeHTMLChars.put("_", "&#095;");
        escapeHTMLChars.put("`", "&#096;");
        escapeHTMLChars.put("{", "&#123;");
        escapeHTMLChars.put("|", "&#124;");
        escapeHTMLChars.put("}", "&#125;");
        escapeHTMLChars.put("~", "&#126;");
    }

    /**
     * Synchronized so two first callers cannot both create and init an instance.
     */
    public static synchronized VMWareSessionHandler getInstance() {
        if (user_session == null) {
            user_session = new VMWareSessionHandler();
            user_session.init();
        }

        return user_session;
    }

    /**
     * Runs once per instance, before getInstance returns it.
     */
    private void init() {
        addShutdownHook();
        keepAliveSession();
    }

    private void addShutdownHook() {
        Runtime.getRuntime().addShutdownHook(new Thread() {
            public void run() {
                shutDown();
            }
        });
    }

    /**
     * Raises both shutdown flags, cancels the timer so no further keep-alive runs start, logs out
     * every cached connection, then drops the singleton; the maps themselves are not cleared.
     */
    public void shutDown() {
        OpManagerLogger.printLog(1, "[vimonitor.info] vimonitor shutdown hook called!!!");
        shutdown = true;
        VIMonitorURLStreamHandler.shutdown = true;

        if (timer != null) {
            timer.cancel();
        }

        Collection sessionObjList = viConnectionMap.values();
        // Copies the values into an array so the logouts walk a snapshot rather than the live map
        // view.
        ServerConnection[] valArr = (ServerConnection[]) sessionObjList.toArray(new ServerConnection[sessionObjList.size()]);
        int size = valArr.length;

        for (int j = 0; j < size; j++) {
            ServerConnection sc = valArr[j];
            sc.logout();
            OpManagerLogger.printLog(1, "[vimonitor.info] logout session for -->" + sc);
        }

        user_session = null;
    }

    private void keepAliveSession() {
        timer = new Timer();

        try {
            // First run has zero delay, then one every KEEPALIVE_DELAY_SEC seconds on the Timer's
            // own thread.
            timer.scheduleAtFixedRate(new TimerTask() {
                public void run() {
                    // Verify whether session is alive: Send a keepalive
                    // request
                    long startTime = System.currentTimeMillis();
                    printDebug(" vmware.keepalivecheck.started !! ");
                    List cleanUpList = new ArrayList(2);

                    int size = viConnectionMap.size();
                    printDebug(" vmware.keepalive.session.size  " + size);

                    // Key snapshot taken once, so the loop indexes an array instead of iterating
                    // the map while probes run.
                    String[] devNameArr = (String[]) viConnectionMap.keySet().toArray(new String[size]);

                    for (int k = 0; k < size; k++) {
                        String deviceName = null;

                        try {
                            deviceName = devNameArr[k];

                            ServerConnection sc = getServerConnection(deviceName);
                            boolean alive = isAlive(sc);

                            // Only a false probe result queues the device; an exception lands in
                            // the catch below and leaves the entry in place.
                            if (!alive) {
                                cleanUpList.add(deviceName);
                            }

                            printDebug("KeepAlive check for " + deviceName + " : " + alive);

                        }
                        catch (Exception e) {
                            OpManagerLogger.printErr(1,
                                    "[vimonitor.exception] Error occured on sending keep alive : " + deviceName, e);
                        }
                    }// for

                    int limit = cleanUpList.size();

                    // Removal happens only after every probe has finished; the removed sessions
                    // are not logged out and their ServiceContent entries remain.
                    for (int i = 0; i < limit; i++) {
                        String devName = (String) cleanUpList.get(i);
                        viConnectionMap.remove(devName.toLowerCase());
                    }

                    long endTime = System.currentTimeMillis();
                    printDebug(" vmware.keepalivecheck.totaltime " + ((endTime - startTime) / 1000)+"msec");
                }
            }, 0, KEEPALIVE_DELAY_SEC * 1000);
        }
        catch (Exception e) {
            OpManagerLogger.printErr(1, "[vimonitor.exception] VMWare KeepAlive session could not be completed.", e);
        }
    }

    // //////////////////////////////Keep Alive Functions ///////////////////////////////////
    public boolean isAlive(VimPortType service) {
        // Null gives false; otherwise any exception from currentTime, whatever its cause, is read
        // as a dead session.
        boolean alive = false;
        if (service == null) {
            return alive;
        }

        try {
            service.currentTime(SERVICE_INSTANCE_MOR);
            alive = true;
        }
        catch (Exception e) {
            printDebug("vmware.keepalivecheck.failed");
        }

        return alive;
    }

    /**
     * Same probe as the VimPortType overload; a null stub from the connection makes currentTime
     * throw inside the try, so the result is false.
     */
    public boolean isAlive(ServerConnection sc) {
        boolean alive = false;
        if (sc == null) {
            return alive;
        }

        VimPortType service = sc.getVimService();

        try {
            service.currentTime(SERVICE_INSTANCE_MOR);
            alive = true;
        }
        catch (Exception e) {
            printDebug("vmware.keepalivecheck.failed");
        }

        return alive;
    }

    /**
     * Returns the cached stub only after a successful probe; a dead cached connection stays in the
     * map and null is returned.
     */
    public VimPortType getVimServiceIfExists(String deviceName) {
        ServerConnection sc = getServerConnection(deviceName);
        if (sc == null) {
            return null;
        }

        VimPortType service = sc.getVimService();
        if (isAlive(service)) {
            return service;
        }

        return null;
    }

    // //////////////////////////////getvimservice functions
    // //////////////////////////////
   public synchronized VimPortType getVimService(String deviceName) throws Exception {

        // A cache hit needs a live probe; on a miss the stored credentials are read and a new
        // login is cached, replacing any dead entry. With no credentials, null is returned without
        // any login.
        VimPortType vimService = getVimServiceIfExists(deviceName);
        if (vimService == null) {
            VMwareHostCredInfo vHCredInfo = VICredentialUtil.getInstance().getVMwareHostCredential(deviceName);
            if (vHCredInfo == null) {
                OpManagerLogger.printLog(4, "[vimonitor.info] Credential Information is null for the device: "+deviceName);
                return null;
            }

            vimService = createVimService(deviceName, vHCredInfo, Boolean.TRUE);
        }

        return vimService;
    }

    /**
     * Always logs in fresh without consulting the cache; createNew decides whether the new session
     * is cached or logged out again before returning.
     */
    public synchronized VimPortType getVimService(String devName, VMwareHostCredInfo viCredInfo, boolean createNew) throws Exception {
        VimPortType vimService = createVimService(devName, viCredInfo, createNew);
        return vimService;
    }

    private VimPortType createVimService(String devName, VMwareHostCredInfo viCredInfo, boolean updateCache) throws Exception {
        String userName = viCredInfo.getUserName();
        String password = viCredInfo.getPassword();
        String protocol = viCredInfo.getProtocol();
        int port = viCredInfo.getPort();
        int timeOut = viCredInfo.getTimeOut();

        String apiFolder = "sdk";

        int host_connecttimout = timeOut * 1000;

        StringBuilder urlBuf = new StringBuilder(protocol);
        urlBuf.append("://");
        urlBuf.append(devName);

        if ((protocol.equals("http") && port != 80) || (protocol.equals("https") && port != 443)) {
            urlBuf.append(":");
            urlBuf.append(port);
        }

        urlBuf.append("/");
        urlBuf.append(apiFolder);

        String urlStr = urlBuf.toString();

        OpManagerLogger.printLog(4, "[vimonitor.info] HostSystem.loginUrl >> " + urlStr);

        VimPortType vimService = null;
        
        try{
	        ServiceInstance si = new ServiceInstance(new URL(urlStr), userName, password, true);
	        ServerConnection sc = si.getServerConnection();
	        ServiceContent serviceContent = si.getServiceContent();
	        if (sc != null) {
	            vimService = sc.getVimService();
	            if (vimService != null) {
	                // With updateCache false the session is logged out at once, so the returned
	                // stub belongs to a session that has ended.
	                if(updateCache)
	                	updateNewConnection(devName, sc, serviceContent);
	                else
	                	sc.logout();
	            }
	        }
        }catch(Exception e) {
        	OpManagerLogger.printErr(1,
                    "[vimonitor.exception] Error occured on getting VIM service for device : " + devName, e);
        	// Failures are logged and rethrown, so callers receive the original exception.
        	throw e;
        }
        return vimService;
    }

    private void updateNewConnection(String deviceName, ServerConnection sConnection, ServiceContent sContent) {
    	// Lowercasing here matches the lowercased lookups in every getter and remover.
    	deviceName=deviceName.toLowerCase();
        // Tested before the put, since afterwards the key would always be present; true means the
        // name was not yet cached.
        boolean isDeviceDiscovery = !viConnectionMap.containsKey(deviceName);
        viConnectionMap.put(deviceName, sConnection);
        viServiceContentMap.put(deviceName, sContent);

        OpManagerLogger.printLog(1,
                "[vimonitor.info] Updated vim service connection and content for : " + deviceName + " : updated map : " + viConnectionMap);

        // A connection replaced for an already known device triggers rediscovery
        if (!isDeviceDiscovery) {
            VIRediscoveryHandler.getInstance().rediscover(deviceName, "HostSystem");
        }
    }

    /**
     * Replaces each character matched by the class with its entity from escapeHTMLChars and keeps
     * all others unchanged; for example a<b&c becomes a&lt;b&amp;c. The entity strings contain no
     * $ or backslash, so appendReplacement copies them literally.
     */
    private static String escapeSpecialChars(String userInput) {
    	Pattern p = Pattern.compile("[(<)(>)(&)(\")(!)(@)(#)($)(%)(')(\\()(\\))(\\*)(\\+)(\\,)(\\-)(\\.)(/)(:)(;)(=)(?)(\\[)(\\\\)(\\])(\\^)(_)(`)({)(|)(})(~)]");
    	Matcher m=p.matcher(userInput);
    	StringBuffer sb=new StringBuffer();
    	String replaceStr;
    	while(m.find())
    	{
    		replaceStr=m.group();
    		m.appendReplacement(sb, escapeHTMLChars.get(replaceStr));
    	}
    	m.appendTail(sb);
    	
    	return sb.toString();
    }

    /**
     * Logs out the removed connection; the device's ServiceContent entry stays until
     * removeServiceContent is called.
     */
    public void removeServerConnection(String devName) {
        ServerConnection sc = (ServerConnection) viConnectionMap.remove(devName.toLowerCase());
        if (sc != null) {
            sc.logout();
        }
    }

    public void removeServiceContent(String deviceName) {
        viServiceContentMap.remove(deviceName.toLowerCase());
    }

    // ////////////////////////////// Getter Functions
    // ////////////////////////////
    public ServerConnection getServerConnection(String devName) {
        // Case-insensitive on the device name because keys are stored lowercased; a null name
        // throws.
        ServerConnection sc = (ServerConnection) viConnectionMap.get(devName.toLowerCase());
        return sc;
    }

    public ServiceContent getServiceContent(String deviceName) {
        return (ServiceContent) viServiceContentMap.get(deviceName.toLowerCase());
    }

    // ////////////////////////////// Utils
    // ////////////////////////////////////
    private static void printDebug(String str) {
        OpManagerLogger.printLog(4, "[vimonitor.info] " + str);
    }

    /**
     * Sends the interval through the supplied stub to the performance manager reference that
     * VMWareAPIUtil returns for the device. Only RemoteException is caught and logged; any other
     * failure reaches the caller.
     */
    public void serverLoggedIn(String deviceName, VimPortType vimService) {
    	// One minute sampling period, kept for two hours
    	PerfInterval interval = new PerfInterval();
    	interval.samplingPeriod=60; // sampling period one min
    	interval.length=7200; // interval length 2 hours
    	
    	ManagedObjectReference perfManager = VMWareAPIUtil.getPerfMgr(deviceName);
    	try {
			vimService.updatePerfInterval(perfManager, interval);
		} catch (RemoteException ex) {
            OpManagerLogger.printErr(1,"[vimonitor.info] Problem in creating a one minute perf interval for device : " + deviceName, ex);
		}
    }

}// class
