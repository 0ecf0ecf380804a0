/*
 * Manages logged-in XenServer API connections, caching them in a static map keyed by lower-cased
 * host name. createXenSession opens a connection, logs in (falling back to a slave-local login on
 * a pool member), and records pool details. Callers cache the result through updateNewConnection
 * and fetch it with getXenConnectionInfoIfExists. The singleton's init registers a shutdown hook
 * that logs out every cached session and starts an hourly timer that removes entries whose session
 * reference is gone.
 */
package com.calvodex.opmanager.virtual.xen;

import com.adventnet.me.opmanager.certificate.OPMCertificateManager;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.calvodex.opmanager.virtual.util.VirtualLogger;
import com.calvodex.opmanager.virtual.xen.util.XenCredInfo;
import com.xensource.xenapi.APIVersion;
import com.xensource.xenapi.Connection;
import com.xensource.xenapi.Pool;
import com.xensource.xenapi.Session;
import com.xensource.xenapi.Types;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * * Singleton Xenserver Session Handler
 */
public class XenSessionHandler {

	/**
	 * Set by getInstance and cleared by shutDown, so the next getInstance call builds a new
	 * handler with its own hook and timer.
	 */
	private static XenSessionHandler user_session = null;
	public static boolean shutdown = false;
	private static Map xenConnectionInfoMap = new HashMap(10);
	private Timer timer = null;
	final static int KEEPALIVE_DELAY_SEC = 3600;

	public static synchronized XenSessionHandler getInstance() {
		if (user_session == null) {
			user_session = new XenSessionHandler();
			user_session.init();
		}
		return user_session;
	}
	
	/**
	 * Logs the session out only when it has a non-empty reference, and the finally block removes
	 * the cache entry even when the logout throws.
	 */
	public static void clearXenSessionConnection(String deviceName){
		deviceName= deviceName.toLowerCase();
		XenConnection xenConnInfo = getXenConnectionInfoIfExists(deviceName);
		try{
			if(xenConnInfo!= null && xenConnInfo.getServerConnection()!= null ){
				String sessionRef = xenConnInfo.getServerConnection().getSessionReference();
				if(sessionRef != null && !sessionRef.equals("")){
					Session.logout(xenConnInfo.getServerConnection());
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			if(xenConnInfo != null){
			}
			xenConnectionInfoMap.remove(deviceName);
		}
	}

	/**
	 * Always opens a new session and never reads or fills the cache; any failure is logged and
	 * returns null instead of propagating.
	 */
	public synchronized XenConnection getXenConnectionInfo(
			String deviceName, XenCredInfo credInfo) throws Exception {
		try {
			deviceName= deviceName.toLowerCase();
			XenConnection xenConnInfo =  createXenSession(deviceName, credInfo);
			return xenConnInfo;
		} catch (Exception eee) {
			VirtualLogger.printErr(1, "Exception in getting Xen Connection Info for host : " + deviceName, null);
		}
		return null;
	}

	/**
	 * Lower-cases the key to match how entries are stored. An entry whose session reference is
	 * null is removed and reported as missing, and any exception also yields null.
	 */
	public static XenConnection getXenConnectionInfoIfExists(String xenHost) {
		xenHost = xenHost.toLowerCase();
		try {
			XenConnection xenInfo = (XenConnection) xenConnectionInfoMap.get(xenHost);
			if (xenInfo == null) {
				return xenInfo;
			}
			String sessRef=xenInfo.getServerConnection().getSessionReference();
			if (sessRef != null) {
				return xenInfo;
			} else {
				xenConnectionInfoMap.remove(xenHost);
				return null ;
			}
		} catch (Exception exp) {
			exp.printStackTrace();
			return null;
		}
	}
	
	public static void clearXenSessionConnectionInfo(XenConnection connInfo){
		
		if(connInfo != null){
			try{
				clearXenSessionConnection(connInfo.getServerConnection());
			}catch(Exception ee){
				ee.printStackTrace();
			}
		}
	}
	
	public static void clearXenSessionConnection(Connection xenConnect){
		try{
			if(xenConnect!= null){
				String sessionRef = xenConnect.getSessionReference();
				if(sessionRef != null && !sessionRef.equals("")){
					Session.logout(xenConnect);
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			if(xenConnect != null){
				xenConnect = null;
			}
		}
	}

	/**
	 * Adding a connection under an existing name replaces the old entry without logging out its
	 * session.
	 */
	public static void updateNewConnection(String deviceName, XenConnection xenConnInfo) {
		deviceName= deviceName.toLowerCase();
		xenConnectionInfoMap.put(deviceName,xenConnInfo);
	}

	private void init() {
		addShutdownHook();
		keepAliveSession();
	}

	/**
	 * Add Shutdown hook to trap shutdown event
	 */
	private void addShutdownHook() {
		Runtime.getRuntime().addShutdownHook(new Thread() {
			public void run() {
				shutDown();
			}
		});
	}

	/**
	 * Method to shuted down by Runtime shutdown hook
	 */
	public void shutDown() {
		VirtualLogger.printLog(1, "xenmonitor shutdown hook called!!!");
		// Setting the public flag first lets other code see that shutdown has begun; cancelling
		// the timer stops keep-alive passes from running while sessions are logged out.
		shutdown = true;
		if (timer != null) {
			timer.cancel();
		}
		Collection sessionObjList = xenConnectionInfoMap.values();
		// Sessions are logged out from a copied array, and a failure for one connection is logged
		// before the loop moves on to the next.
		XenConnection[] valArr = (XenConnection[]) sessionObjList
				.toArray(new XenConnection[sessionObjList.size()]);
		int size = valArr.length;
		for (int j = 0; j < size; j++) {
			XenConnection xenInfo = valArr[j];
			try {
				VirtualLogger.printLog(1, "xen logout session for -->" + xenInfo.getServerConnection());
				Session.logout(xenInfo.getServerConnection());
				xenInfo = null;
			} catch (Exception clexp) {
				clexp.printStackTrace();
			}
		}
		user_session = null;
	}

	/**
	 * Method to monitor connected session keep alive check
	 */
	private void keepAliveSession() {

		timer = new Timer();

		try {

			// The first pass runs immediately and then repeats every 3600 seconds.
			timer.scheduleAtFixedRate(new TimerTask() {

				public void run() {

					long startTime = System.currentTimeMillis();
					XenSessionHandler
					.printDebug(" xenserver.keepalivecheck.started !! ");
					List remList = new ArrayList(2);
					int size = xenConnectionInfoMap.size();
					XenSessionHandler.printDebug(" xenserver.keepalive.session.size  "+ size);
					// Keys are copied into an array first so that removing entries during the loop
					// does not disturb the iteration.
					String devNameArr[] = (String[]) xenConnectionInfoMap.keySet().toArray(new String[size]);

					for (int k = 0; k < size; k++) {
						String deviceName = null;
						try {
							deviceName = devNameArr[k];
							// This lookup can remove a stale entry and return null itself; the
							// exception that follows for that host is logged, and the loop
							// continues with the remaining hosts.
							XenConnection xenInfo = getXenConnectionInfoIfExists(deviceName);
							boolean alive = isAlive(xenInfo.getServerConnection());
							printDebug("KeepAlive check for " + deviceName + " : " + alive);

							if (!alive) {
								xenConnectionInfoMap.remove(deviceName);
								xenInfo = null;
							}
						} catch (Exception e) {
							VirtualLogger.printErr(1,
									"Error occured on sending keep alive : "
									+ deviceName, e);
						}
					}

					long endTime = System.currentTimeMillis();

					XenSessionHandler.printDebug( " xenserver.keepalivecheck.totaltime " + ((endTime - startTime) / 1000) + "msec");
				}
			}, 0, 1000 * KEEPALIVE_DELAY_SEC);
		} catch (Exception e) {
			VirtualLogger.printErr(1,
					"XenServer KeepAlive session could not be completed.", e);
		}
	}

	/**
	 * Only checks locally that the connection still holds a session reference; no call is made to
	 * the server.
	 */
	public boolean isAlive(Connection conn) {

		boolean alive = false;
		if(conn == null){
			return alive;
		}else{
			try {
				String sessionRef = conn.getSessionReference();
				if(sessionRef != null ){
					alive = true;
				}
			} catch (Exception e) {
				printDebug("xenserver.keepalivecheck.failed");
			}
		}

		return alive;
	}
	private static void printDebug(String str) {
		VirtualLogger.printLog(4, "xenserver session debug " + str);// 4 - Debug Level
	}
	

	
	public static synchronized XenConnection createXenSession(String xenHost,
			XenCredInfo credInfo) throws Exception {
		
		if (credInfo == null) {
			return null;
		}
		
		String collectMachineName = APIUtil.getInstance().getPollUsing(xenHost);
		if (collectMachineName == null) {
			collectMachineName = xenHost;
		}
		
		Session clientSession = null;
		XenConnection xenConnInfo;
		try {
			
			String userName =  credInfo.getUserName();
			String password =  credInfo.getPassword();
			int port = credInfo.getPort();
			
			String url = String.format("https://%s:%d", collectMachineName, port );
			
			// Add the server certificate to the trust-store
			OPMCertificateManager cert = OPMCertificateManager.getInstance();
			// The server's certificate is added to the trust store before the connection is
			// opened.
			cert.trustCertificateFromURL(url, true);
			Connection xenConnect = new Connection(new URL(url));
			
			if (xenConnect == null) {
				VirtualLogger.printErr(1, "Could not establish the xen Connection for host : " + xenHost, null);
				return null;
			}
			
			xenConnInfo = new XenConnection();
			xenConnInfo.setServerConnection(xenConnect);
			xenConnInfo.setConnectedDevice(xenHost);
			
			clientSession = loginXen(userName, password, xenConnInfo);
			// A failed login returns null, so callers receive either a logged-in connection or
			// nothing.
			if(clientSession != null ){
					if(isPoolConnection(xenConnInfo)){
						xenConnInfo.setIsPoolMode(Boolean.TRUE);
					}
			}else {
				xenConnInfo = null;
				return null;
			}
		} catch (Exception xexp) {
			VirtualLogger.printErr(1, "Could not establish the xen session for host : " + xenHost, xexp);
			return null;
		}
		return xenConnInfo;
	}
	
	private static boolean isPoolConnection(XenConnection connInfo) {
		
		try{
			// Reads only the first pool record; a non-empty name label marks pool mode and stores
			// the pool's name, uuid and master, while an empty label or any exception means
			// standalone.
			Map<Pool,Pool.Record> poolRecords = Pool.getAllRecords(connInfo.getServerConnection());
			Pool.Record poolRec = (Pool.Record) poolRecords.values().iterator().next();
			String poolName = poolRec.nameLabel;
			if(poolName != null && !"".equals(poolName)){
				connInfo.setPoolName(poolName);
				connInfo.setPoolUuid(poolRec.uuid);
				connInfo.setPoolMaster(poolRec.master);
				return Boolean.TRUE;
			}
		}catch(Types.BadServerResponse excc){
			
		}catch (Exception e) {
			
		}
		return Boolean.FALSE;
	}

	public static void trustAllHttpsCertificates() throws Exception {
	   
		try{
			TrustManager[] trustAllCerts = new TrustManager[1];
	        TrustManager tm = new XenServiceTrustManager();
	        trustAllCerts[0] = tm;
	        SSLContext sc = SSLContext.getInstance("SSL");
	        sc.init(null, trustAllCerts, null);
	        HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
	        
	        HttpsURLConnection.setDefaultHostnameVerifier(new HostnameVerifier() {
	   
	            public boolean verify(String urlHostName, SSLSession session) {
	                return true;
	            }
	        });
			
		}catch(Exception certExp){
			VirtualLogger.printErr(1, "Could not Verify all the Https Certificates for host : " , certExp);
		}
    }
 
	private static Session loginXen(String userName, String password, XenConnection connInfo ) throws Exception {
		
		Session clientSession = null;
		// Starts as false and becomes true only after a full password login succeeds, so a
		// slave-local login or a failure leaves it false.
		connInfo.setIsPoolMaster(Boolean.FALSE);// to identify whether in  pool scenario or standalone machine
		
		try {
			clientSession = Session.loginWithPassword(connInfo.getServerConnection(), userName,
					 password, APIVersion.latest().toString());
			connInfo.setIsPoolMaster(Boolean.TRUE);
		} catch (Types.HostIsSlave slvExp) {
			
			try {
					
				// A pool member refuses a full login; the master's address from the error is
				// recorded before logging in locally on that member.
				String masterIPAddress = slvExp.masterIPAddress;
				connInfo.setSlaveMasterIP(masterIPAddress);
				clientSession = Session.slaveLocalLoginWithPassword(connInfo.getServerConnection(),userName, password);
			} catch (Types.SessionAuthenticationFailed safExc) {
				safExc.printStackTrace();
			} catch (Exception exp) {
				exp.printStackTrace();
			}
		}catch(Exception exp) {
			exp.printStackTrace();
		}
		
		if (clientSession == null && connInfo != null){
			try{
				connInfo = null;
			}catch(Exception e){
				
			}
		}

		// Returns null when every login attempt failed, because each exception is only printed.
		return clientSession;
	}
	
	 public static class XenServiceTrustManager implements TrustManager, X509TrustManager {
	        public java.security.cert.X509Certificate[] getAcceptedIssuers() {
	            return null;
	        }
	
	        public boolean isServerTrusted(java.security.cert.X509Certificate[] certs) {
	            return true;
	        }
	
	        public boolean isClientTrusted(java.security.cert.X509Certificate[] certs) {
	            return true;
	        }
	
	        public void checkServerTrusted(java.security.cert.X509Certificate[] certs, String authType)
	                throws java.security.cert.CertificateException {
	   
	        }
	
	        public void checkClientTrusted(java.security.cert.X509Certificate[] certs, String authType)
	                throws java.security.cert.CertificateException {
	            
	        }
	    }
}
