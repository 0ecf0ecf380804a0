/*
 * Prepares the server before persistence starts. On initialize it refreshes database parameters,
 * optionally runs the startup DB memory check and schema creation, and then, unless the
 * skipOpmPreProcessor system property is "true", runs opmInit. opmInit installs a default SSL
 * trust manager, sets system properties such as DBType and webserver.port, loads server parameters
 * and locale, and then decides whether this instance runs as primary or standby under backend
 * failover. A primary records itself in the database, while a standby registers with the primary,
 * waits in doFailOver and promotes itself with makePrimary when that returns true. Static fields
 * carry the failover flag, protocol, port and standby state between these steps, and they are
 * copied into NmsUtil at the end.
 */
package com.adventnet.me.opmanager.server.mfw;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.me.opmanager.server.util.LicenseUtil;
import com.adventnet.mfw.ServerFailureException;
import com.adventnet.nms.admin.BEFailOverManager;
import com.adventnet.nms.util.FailOverUtil;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureServerUtils;
import com.adventnet.opm.util.DBParamsParser;
import com.adventnet.persistence.PersistenceException;
import com.adventnet.persistence.PersistencePreprocessor;
import com.calvodex.opmanager.server.util.OpManagerFailoverUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import jdbc.CreateSchema;
import jdbc.RestoreBackup;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Persistence preprocessor whose working hooks are the two initialize methods; every pre and post
 * hook below is empty.
 */
public class OpmPreprocessor implements PersistencePreprocessor 
{
	private static final Logger OUT = Logger.getLogger(OpmPreprocessor.class.getName());
	/**
	 * The standby takeover at 179 runs only while this primaryserver.properties file under
	 * rootDir/conf/OpManager does not exist.
	 */
	private static java.io.File primaryConfFile = new java.io.File(com.adventnet.nms.util.PureUtils.rootDir+"conf"+java.io.File.separator+"OpManager"+java.io.File.separator+"primaryserver.properties");
	/**
	 * With proto fixed at TCP, every backend port chosen below is be_port, which nothing in this
	 * class reassigns from 0.
	 */
	private static String proto="TCP";
	private static int be_port = 0;
  /**
   * Set in opmInit when NmsUtil reports HTTPS, and it picks https or http for the protocol stored
   * in BEServerData and in the standby properties.
   */
  private static boolean isHttpsEnabled = false;
  /**
   * Starts true and is overwritten in opmInit by the FailOver add-on license check; its final
   * value is copied to NmsUtil.failOver.
   */
  private static boolean failOver = true;
  /**
   * opmInit declares its own local primaryRole, so it neither reads nor writes this field.
   */
  private static boolean primaryRole=true;
  /**
   * Reset to false on each opmInit and set true only when the running primary answered the
   * shutdown request or the request ended with "Read timed out".
   */
  private static boolean standByStartupNotify = false;
  /**
   * Replaced by empty Properties on each opmInit, then filled from the database row whose role is
   * PRIMARY before that server is asked to shut down.
   */
  public static java.util.Properties standByServerDetails = null;  
  public OpmPreprocessor(){
  }

  /**
   * Runs the whole startup sequence; coldStart is never read. Database parameters are refreshed
   * before getDatabaseParams reads them, and schema creation runs before opmInit.
   */
  public void initialize(boolean coldStart ) throws PersistenceException 
  {
    PureServerUtils.useJDBC = true;

    try 
    {
    java.io.File dbconf = new java.io.File(FileConstants.DBPARAMS_CONF);
    // A parse failure here is only logged, so startup goes on with whatever parameters
    // getDatabaseParams reads next.
    DBParamsParser.getInstance(dbconf).refreshDBParams(dbconf);
    } 
    catch (java.io.IOException e) 
    {
      OUT.log(Level.INFO,"Exception occured while parsing database_params.conf" ,e);
    }

    PureServerUtils.getDatabaseParams();
    // Only the exact value "true" skips the hold-on flag, the memory check and opmInit; schema
    // creation still runs.
    String skip = System.getProperty("skipOpmPreProcessor");
    try
    {                
     if(!"true".equals(skip)){
		// Any failure in the hold-on call or the memory check is printed and ignored.
		com.adventnet.start.opm.StartupHandlerUtil.getInstance().setHoldOn(true);  
		com.adventnet.start.checks.StartupCheckHandler.getInstance().doDBMemoryCheck();
        }
    }
    catch(Exception e){ e.printStackTrace();}
    
    
    // Boolean.getBoolean reads the isPPM system property, and when it is "true" schema creation is
    // skipped.
    if(!Boolean.getBoolean("isPPM")){
		invokeCreateSchema();
		}
    
    if(!"true".equals(skip)){
		opmInit();
	   }

  }
  
  /**
   * Runs CreateSchema with NMS_HOME set to rootDir, then closes its connections; a failure is
   * printed and logged but never rethrown, so initialize goes on.
   */
  private void invokeCreateSchema(){
		CreateSchema cschema = new jdbc.CreateSchema();
		try {
		cschema.init(new String[]{"NMS_HOME", com.adventnet.nms.util.PureUtils.rootDir});
		cschema.closeAllConnections();
		OUT.log(Level.INFO,"Opm schema loaded successuully");
		} catch(Exception ex){
			ex.printStackTrace();
			OUT.log(Level.INFO,"Error while loading Opm schema");
		}
  }
	/**
	 * One outer catch covers the whole body, so an exception at any step skips the rest, including
	 * the NmsUtil updates at the end, and initialize still returns normally.
	 */
	private void opmInit(){
	    try{
			// Installed first, so the HTTPS requests made to the other server later in this method
			// use the trust manager set up there.
			setOPMTrustManager();
			// Marker that stays set while the failover checks run; it is cleared only when the
			// body reaches its last line.
			System.setProperty("OPMINIT_BEFOS_CHECKS_PROCESSING", "true");
			
			try
			{	
				PureServerUtils.getDatabaseParams();
				// The database name is lowercased, and postgresql is then shortened, e.g.
				// PostgreSQL becomes postgres.
				System.setProperty("DBType",PureServerUtils.getDatabaseName().toLowerCase());
				if("postgresql".equals(System.getProperty("DBType"))){
					System.setProperty("DBType","postgres");
				}
				// If server.xml is missing or broken, getWebServerPort throws and the catch below
				// leaves webserver.port unset and isHttpsEnabled false, so the later port reads
				// see null.
				System.setProperty("webserver.port", String.valueOf(getWebServerPort()));								
				boolean isSSL = NmsUtil.isHttpsEnabled();
				if(isSSL){
				 		isHttpsEnabled = true;
					}					
				
			}
			catch(Exception ee){
				ee.printStackTrace();
			}
			
			// On the first run failOver still holds its initial true, and the license check
			// further down can reset the property to false.
			if(failOver){
				com.adventnet.nms.util.InternalUtil.setInternalProperty("NMS_BE_FAILOVER","true");
			}
			else{
				com.adventnet.nms.util.InternalUtil.setInternalProperty("NMS_BE_FAILOVER","false");
			}
			// need to get country and language from serverparams
			NmsUtil.readServerParams();
			String s1="";
			// COUNTRY and LANGUAGE override the NmsUtil values only when present, and a language
			// of en also sets the JVM default locale to US.
			if((s1=NmsUtil.getParameter("COUNTRY"))!=null)
			{
				NmsUtil.country = s1;
			}
			if((s1=NmsUtil.getParameter("LANGUAGE"))!=null)
			{
				NmsUtil.language = s1;
				if(s1.equalsIgnoreCase("en"))
					java.util.Locale.setDefault(java.util.Locale.US);
			}
			com.adventnet.nms.util.FrameworkAPI.initializeResourceBundle();
			com.adventnet.nms.util.FrameworkAPI.init();
			setServerParams();
			// Needs the server params and relational meta info loaded just before, because it
			// queries the ServerStatus table.
			ppmErrFileHandling();
			BEFailOverManager.getInstance().removeStaleBeFailoverEntry();
			// When this flag is true, every failover branch below is skipped and the instance
			// counts as primary.
			boolean isMickeyFos = com.adventnet.me.itom.framework.fos.ITOMFosUtil.getInstance().isMickeyFosEnabled();
            OUT.log(Level.INFO,"ITOMFosUtil.isMickeyFosEnabled  :: "+isMickeyFos);
			boolean isRemotePoller = NmsUtil.isRemotePoller;
            // Only a server that is neither a remote poller nor under that flag removes its stale
            // server entry and, when replication status is true, copies the license from the
            // primary.
            if ((!isRemotePoller) && (!isMickeyFos))
            {
            	 FailOverUtil.checkAndRemoveServerFromDB();
				 if(FailOverUtil.getReplicationStatus()){
						FailOverUtil.copyLicenseFromPrimary();
				 }
            }
            
			try{
				// An exception from the license check leaves failOver at its earlier value; a
				// disabled add-on sets the property false and later skips the standby branch at
				// 291.
				failOver = LicenseUtil.getInstance().isAddonEnabled("FailOver");
				if(!failOver){
					com.adventnet.nms.util.InternalUtil.setInternalProperty("NMS_BE_FAILOVER","false");
				}
			}
			catch(Exception e){
				e.printStackTrace();
				}
			com.adventnet.nms.admin.BEServerData data = new com.adventnet.nms.admin.BEServerData();
            getLocalHostName();
            // Remote pollers and the flag above always count as primary; otherwise
            // BEFailOverManager decides the role.
            boolean primaryRole = (!isMickeyFos) ? (NmsUtil.isRemotePoller ? true : (BEFailOverManager.getInstance().isPrimaryRole()) ) : true;
            // A database already held by another instance is reported as server failure 19000
            // before any role work starts.
            if (BEFailOverManager.getInstance().getDbOccupiedInstance() != null) {
                new ServerFailureHandlerImpl().handle(new ServerFailureException(19000, "Database is in use by another instance.", new SQLException("Database is in use by another instance.")));
            }
            String bfo = "";
            standByServerDetails = new java.util.Properties();
            standByStartupNotify = false;
            
            // A standby in an OPM failover setup without primaryserver.properties takes over from
            // the running primary: it syncs the conf files, asks that server to stop, then swaps
            // roles in BEFailOver.
            if(!isMickeyFos && BEFailOverManager.getInstance().isOpmFos() && !isRemotePoller && !primaryConfFile.exists() && !primaryRole)
            {
				
                try
                {                
                    data.setBackUpDirsFiles(BEFailOverManager.getInstance().getBackupDirFiles());
                    com.adventnet.nms.admin.BackUpConf backup = new com.adventnet.nms.admin.BackUpConf(data);
                    backup.syncFiles();
		    OUT.log(Level.INFO,  " The conf files are successfully downloaded from the standbyserver..");	
                    
                    // HOST, WEBSERVER_PORT and WEBPROTOCOL come from the PRIMARY row; a
                    // WEBPROTOCOL of https makes the shutdown request use HTTPS.
                    standByServerDetails = FailOverUtil.getPrimaryServerDetailsFromDB("PRIMARY",FailOverUtil.getDBStatement());
                    String[] params = {"operation=shutdownprocess"};
					String host1 = standByServerDetails.getProperty("HOST");
					String port = standByServerDetails.getProperty("WEBSERVER_PORT");
					String webProtocol = standByServerDetails.getProperty("WEBPROTOCOL");
					boolean ishttpsEnabled = false;
					// A missing WEBPROTOCOL throws here, and the outer catch at 222 then leaves
					// the role unchanged.
					if(webProtocol.equalsIgnoreCase("https"))
					{
						ishttpsEnabled = true;
					}
					java.io.BufferedReader in = null;
					try{
					in = new java.io.BufferedReader(new java.io.InputStreamReader(BEFailOverManager.getInstance().sendRequestToRemoteWebServer(host1, port, params, "POST",ishttpsEnabled)));
					String stopProcessResult = in.readLine();
		            		OUT.log(Level.INFO,  " The standby server is stopped. stopProcessResult is "+stopProcessResult);
		            		standByStartupNotify = true;
					}
					catch(Exception e){e.printStackTrace();
						String msg = e.getMessage();
						// A read timeout also marks the standby notified; any other failure leaves
						// the flag false but still reaches the role swap below.
						if(msg.indexOf("Read timed out") != -1)
						{
							standByStartupNotify = true;
						}
					}
					finally{
						if(in != null){in.close();}
					}


                    // From here this instance is primary, and the database row that said PRIMARY
                    // is relabelled STANDBY.
                    primaryRole = true;
                    String updateString = "update "+"BEFailOver"+" set  "+com.adventnet.nms.store.relational.RelationalUtil.getAlias("SERVERROLE")+" = '"+"STANDBY"+"' where "+com.adventnet.nms.store.relational.RelationalUtil.getAlias("SERVERROLE")+" = '"+"PRIMARY"+"'"; 
                    NmsUtil.relapi.query(updateString, true); 
                }
                catch(Exception ex)
                {
                    try{
                        ex.printStackTrace(); 
                    } catch (Exception e1) {
                   	          e1.printStackTrace();
                    }
                }
            }

            

            //Licence DB check
            if(!isMickeyFos && !isRemotePoller && !primaryRole){
				try{
           		// Asks the primary host whether it allows backend failover; a failure leaves bfo
           		// empty, which does not stop startup.
           		bfo =BEFailOverManager.getInstance().getNMSBEFailOverFromPrimaryHost();
		}catch(Exception e){
			e.printStackTrace();
			}
            }
            if(!isMickeyFos && !isRemotePoller && !primaryRole)
            {
                // Only an explicit false from the primary stops the process, with exit status 0.
                if("false".equalsIgnoreCase(bfo)){
                    OUT.log(Level.INFO,NmsUtil.GetString("nms.failover.license.notsupported"));
                    System.exit(0);
                }
            }
		
			String serverPort = System.getProperty("webserver.port");
			
			if(serverPort != null)
			{
			  try
				{	 
					// A non-numeric webserver.port is only printed, and the web server port in
					// data then stays unset.
					int port = Integer.parseInt(serverPort);

					data.setWebServerPort(port);

					if(isHttpsEnabled)
					{                                         
						data.setWebProtocol("https");
					}
				}
				catch(Exception ex)
				{
					ex.printStackTrace();
				}
			 }
                 OUT.log(Level.INFO,"primaryRole 123 : "+primaryRole);
            // The primary stores its host, backend port and RMI registry port through
            // makeDBEntryForPrimary.
            if (!isMickeyFos && !isRemotePoller && primaryRole) {

                        // The port is -1 unless proto is TCP; with the default TCP it becomes
                        // be_port.
                        int port = -1;

                        if(proto.equalsIgnoreCase("TCP"))
                        {
                            port = be_port;

			}
			OUT.log(Level.INFO,"primaryRole Port Starts : "+port);
                int rmiPort = com.adventnet.nms.util.NmsUtil.getRegistryPort();
                String address = null;

                            address = getLocalHostName();
            data.setHostAddress(address);
	    data.setBePort(port);
            data.setRmiRegPort(rmiPort);
            BEFailOverManager.getInstance().makeDBEntryForPrimary(data);
            }

            // With failover licensed, a standby that is not a remote poller registers with the
            // primary, then blocks in doFailOver; in every other case only the host-name check at
            // 418 runs.
            if (!isMickeyFos && failOver){

                        int port = -1;

                        if(proto.equalsIgnoreCase("TCP"))
                        {
                            port = be_port;

                        }

                        int rmiPort = com.adventnet.nms.util.NmsUtil.getRegistryPort();

            if (!isRemotePoller && !primaryRole) {
		      // Runs the pre-standby startup check before this server announces itself to the
		      // primary.
		      com.adventnet.start.checks.StartupCheckHandler.getInstance().doPreStandbyStartupCheck();

                                java.util.Properties standbyProps = new java.util.Properties();

                                String standbyHost = null;
                                standbyHost = getLocalHostName();


                                // HOSTNAME, WEBSERVER_PORT, WEBPROTOCOL and NMSBEPORT describe
                                // this standby to the primary; WEBSERVER_PORT is left out when
                                // webserver.port is unset.
                                standbyProps.setProperty("HOSTNAME",standbyHost);

                                String webserverport = System.getProperty("webserver.port");

								if(webserverport != null)
								{
                                	standbyProps.setProperty("WEBSERVER_PORT",webserverport);
								}

                                if(isHttpsEnabled)
                                {                                         
									standbyProps.setProperty("WEBPROTOCOL", "https");
								}
                                else
                                {
                                    standbyProps.setProperty("WEBPROTOCOL", "http");
                                }

								if(webserverport != null)
								{
									standbyProps.setProperty("WEBSERVER_PORT",webserverport);
								}

								standbyProps.setProperty("NMSBEPORT",Integer.toString(port));

                                BEFailOverManager.getInstance().registerToPrimaryServer(standbyProps);
                                OUT.log(Level.INFO,"Registered with primary Successfully !!!!!!");

                        }
                        if(!isRemotePoller && !primaryRole ){

                            data.setBePort(port);
                            data.setRmiRegPort(rmiPort);
                                data.setHostAddress(getLocalHostName());
                           try{
								// A missing or bad webserver.port is only logged here, and
								// failover still goes ahead.
								data.setWebServerPort(Integer.parseInt(System.getProperty("webserver.port")));			
			}catch(Exception ex){
				OUT.log(Level.INFO," Invalid WebServer port. So This cannot connect to remote server to download the conf file. "+ex);
			}
                            if(isHttpsEnabled)
                            {                                         
								data.setWebProtocol("https");
							}
                            else
                            {
                                data.setWebProtocol("http");
                            }

                           
                           String serverRoleImplName = NmsUtil.loadInterfacesList().getProperty("serverRole","");
                           // Only when the serverRole interface names the probe initializer does
                           // the standby set the proxy authenticator and send STANDBY through
                           // sendStandbyStatusToCentral.
                           if(serverRoleImplName.equals("com.me.opmanager.extranet.remote.operations.probe.InitializeProbe")) {
                        	   java.net.Authenticator.setDefault(com.me.opmanager.extranet.remote.communication.fw.ProxyServerAuthenticator.getAuthenticator());
                        	   com.calvodex.opmanager.server.util.OpManagerFailoverUtil.sendStandbyStatusToCentral("STANDBY", data, null);
                           }

                                                // Adds both process configuration files to
                                                // failoverProcessSet before doFailOver runs.
                                                com.adventnet.nms.startnms.BeginSmallProcess.failoverProcessSet.add("NmsProcessesBE.conf");
                                                com.adventnet.nms.startnms.BeginSmallProcess.failoverProcessSet.add("NmsProcessesFE.conf");

                                                // True promotes this server: ports and protocol are
                                                // set again and passed to makePrimary; false logs
                                                // the problem and exits with status 5.
                                                if(BEFailOverManager.getInstance().doFailOver(data))
                                                {
                                                data.setBePort(port);
                                                data.setRmiRegPort(rmiPort);
                                                try
						{
							data.setWebServerPort(Integer.parseInt(System.getProperty("webserver.port")));			
						}
						catch(Exception ex)
						{
							ex.printStackTrace();
						}
                                                if(isHttpsEnabled)
                                                {                                         
													data.setWebProtocol("https");
												}
                                                else
                                                {
                                                    data.setWebProtocol("http");
                                                }

                                                BEFailOverManager.getInstance().makePrimary(data);

                                                }
                                                else
                                                {
                                                	OUT.log(Level.INFO,NmsUtil.GetString("Problem in doing failover from StandBy mode."));
                                                	OUT.log(Level.INFO,NmsUtil.GetString("Please report to opmanager-support@adventnet.com for more details"));
                                                        System.exit(5);
                                                }
						
						try
						{
							// One-second pause after promotion, before the new primary host is
							// logged.
							Thread.sleep(1000L);
						}
						catch(InterruptedException ie)
						{
							ie.printStackTrace();
						}

                                                        OUT.log(Level.INFO,NmsUtil.GetString("The new primary server is ")+data.getHostAddress());


                   }
                   else
		   {

			String address = null;
					address = getLocalHostName();
	    
	    }
	    }
	    // Server role classes are set up only when no backup restore is running and
	    // fos.install.process is not "true".
	    if (!RestoreBackup.restoreInProgress && !"true".equals(System.getProperty("fos.install.process"))) {

		OpManagerFailoverUtil.initializeServerRoleClasses();
            }
					// Publishes this run's results; primaryRole here is the local value from 171,
					// which is true after a takeover at 218.
					NmsUtil.schemaLoaded = true;
                    NmsUtil.failOver = failOver;
                    NmsUtil.standByStartupNotify = standByStartupNotify;
                    NmsUtil.primaryRole = primaryRole;
		    System.clearProperty("OPMINIT_BEFOS_CHECKS_PROCESSING");
     }
     catch(Exception ex){
		ex.printStackTrace();
   		 OUT.log(Level.INFO,"Error while initializing Opm ");
		}   
   
    }
	
	/**
	 * Loads the server parameters first, then the relational meta info; opmInit calls it after
	 * FrameworkAPI.init and before ppmErrFileHandling.
	 */
	private void setServerParams() throws Exception{
    	com.adventnet.nms.startnms.InitializeServer.setServerParams();
    	com.adventnet.nms.store.relational.RelationalUtil.initMetaInfo(); 
    }
	
	/**
	 * Returns FailOverUtil's host name unchanged, and only with the FailOver add-on and a loopback
	 * name does it warn, with a dialog when a JFrame can be made or else in the log.
	 */
	private static String getLocalHostName(){
		String hostName = FailOverUtil.getLocalHostName();
		// Check for hostname if it is possible to get localhost(127.0.0.1) or not only when Failover license enabled
		if(LicenseUtil.getInstance().isAddonEnabled("FailOver") && (hostName.equalsIgnoreCase("localhost") || hostName.equals("127.0.0.1"))){
			JFrame dummyFrame = null;
			// In a headless JVM the JFrame constructor throws, dummyFrame stays null and the
			// warning goes to the log.
			try{
				dummyFrame = new JFrame();
			}
			catch (Exception e) {
			}
			if(dummyFrame != null){
				JOptionPane.showMessageDialog(null, NmsUtil.GetString("Unable to get the hostname so failover won't happen properly. Please check and update the hostname."), 
						"Information ", JOptionPane.INFORMATION_MESSAGE);
				dummyFrame = null;
			}
			else{
				OUT.log(Level.INFO," ******************************************************************** ");
				OUT.log(Level.INFO,NmsUtil.GetString("Unable to get the hostname so failover won't happen properly. Please check and update the hostname."));
				OUT.log(Level.INFO," ******************************************************************** ");
			}
		}
		return hostName;
	}
	
	/**
	 * Reads server.home/conf/server.xml and returns the port attribute of the first Connector
	 * element, e.g. port 8060 gives 8060, or 80 when there is none. A missing file throws
	 * FileNotFoundException, and an empty or non-numeric port throws NumberFormatException.
	 */
	public int getWebServerPort() throws Exception {
        	int webServerPort = 80;
	    	String fileNameWithAbsolutePath = System.getProperty("server.home")+java.io.File.separator+"conf"+java.io.File.separator+"server.xml";
	    	File serverxml = new File(fileNameWithAbsolutePath);
        	if(!serverxml.exists()){
			throw new FileNotFoundException("Specified File Not Found :: ["+fileNameWithAbsolutePath+"]");
        	} 			
		DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
		DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
        Document doc = null;
        try{
		  doc = docBuilder.parse(serverxml);
          }
      	catch(Exception e){
		  // Prints how to restore the backup copy, then rethrows so the caller's catch leaves
		  // webserver.port unset.
		  com.adventnet.tools.prevalent.ConsoleOut.print(serverxml.getName()+" might be corrupted. Kindly move [conf/"+serverxml.getName() +".backup] as [conf/server.xml] and start the server again.");
		  throw e;
         }
        Element root = doc.getDocumentElement();        
		NodeList connList = root.getElementsByTagName("Connector");
		int length = connList.getLength();
        if (length > 0) {
			Element connectorEl = (Element) connList.item(0);
			String portStr = connectorEl.getAttribute("port");
			webServerPort = Integer.parseInt(portStr);
		}  
	   	return webServerPort;
    }
    
    	/**
    	 * Fills the truststore with CA certificates, then makes every later HttpsURLConnection use
    	 * an SSL context whose only trust manager is OPMTrustManager; if that context cannot be
    	 * built the default factory stays.
    	 */
    	public void setOPMTrustManager(){
               	com.adventnet.me.opmanager.certificate.OPMCertificateManager.getInstance().populateTruststoreWithCACerts();
    		try{
                     SSLContext sslContext =  SSLContext.getInstance("SSL");
                  	sslContext.init(null, new TrustManager[] {com.adventnet.me.opmanager.certificate.OPMTrustManager.getInstance()}, null);
                   	javax.net.ssl.HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
    		}
    		catch(KeyManagementException | NoSuchAlgorithmException e){
    		  	e.printStackTrace();
    		}
      	}
 	
	public void postMetaDataFetch() throws PersistenceException {}
 
	public void postPersonalityFetch() throws PersistenceException {}

	public void postReady() throws PersistenceException {}

	public void preMetaDataFetch() throws PersistenceException {}

	public void prePersonalityFetch() throws PersistenceException {}

	public void preReady() throws PersistenceException {}

    		/**
    		 * No-argument entry point that delegates with coldStart true.
    		 */
    		public void initialize() throws PersistenceException 
    		{
			  initialize(true);
      		}

    /**
     * Runs only when ppm.err exists in PATCH_DIR. It first moves this host's ServerStatus row from
     * status 6 to 3, and if that row is absent but any row has status 6, it sets every
     * ServerStatus row to 3. Either update path sets the system property ppmErrFileExists to
     * "true".
     */
    private void ppmErrFileHandling()
    {
        File ppmErrFile = new File(com.adventnet.nms.util.FileConstants.PATCH_DIR+"ppm.err");


        OUT.info("OPMPreProcessor.ppmErrFileHandling() :: ppm.err file exists ? "+ppmErrFile.exists());
        if(ppmErrFile.exists())
        {
            String serverName = "localhost";
            try
            {
                // Keeps "localhost" when the local host name cannot be resolved.
                serverName = java.net.InetAddress.getLocalHost().getHostName();
            }
            catch(Exception e)
            {
                //ignore
            }

            OUT.info("OPMPreProcessor.ppmErrFileHandling() :: serverName :: "+serverName);

            java.sql.ResultSet ssRs = null;
		    java.sql.ResultSet ssAllRs = null;
		    
            // The connection and all four statements close through try-with-resources, and the
            // result sets close in the finally block.
            try (Connection con = RelationalAPI.getInstance().getConnection();
			    PreparedStatement ssPs = con.prepareStatement("SELECT SERVERNAME FROM ServerStatus WHERE STATUS=? AND SERVERNAME=?");
			    PreparedStatement updateSsps = con.prepareStatement("UPDATE ServerStatus set STATUS=? WHERE SERVERNAME=?");
			    PreparedStatement ssAllPs = con.prepareStatement("SELECT SERVERNAME FROM ServerStatus WHERE STATUS=?");
		            PreparedStatement updateSsPsAll = con.prepareStatement("UPDATE ServerStatus set STATUS=?"))
		    {
		    
                ssPs.setLong(1, 6);
                ssPs.setString(2, serverName);

                ssRs = ssPs.executeQuery();
                if(ssRs.next())
                {
                    updateSsps.setLong(1, 3L);
			        updateSsps.setString(2, serverName);
                    updateSsps.executeUpdate();
                    // Set whether or not executeUpdate changed a row, since the query just found a
                    // match.
                    System.setProperty("ppmErrFileExists", "true");
                    OUT.info("OPMPreProcessor.ppmErrFileHandling() :: PPM.err file exists hence updated ServerStatus ["+serverName+"] value to ["+3+"] so the product can start.");
			    
                }
			    else
			    {
                    	    ssAllPs.setLong(1, 6);
		    	    ssAllRs = ssAllPs.executeQuery();
			    if(ssAllRs.next())
                	    {
			        updateSsPsAll.setLong(1, 3L);

                        // This update has no WHERE clause, so it changes rows of every status, not
                        // only those at 6.
                        int updateAll = updateSsPsAll.executeUpdate();
			            OUT.info("OPMPreProcessor.ppmErrFileHandling() ::Retry update :: updatedRow :: "+updateAll);
                        if(updateAll > 0)
				        {
                            System.setProperty("ppmErrFileExists", "true");
                            OUT.info("OPMPreProcessor.ppmErrFileHandling() :: PPM.err file exists hence updated all ServerStatus value to ["+3+"] so the product can start.");
                        }
			    }
			    else
                    {
			        OUT.info("OPMPreProcessor.ppmErrFileHandling() :: No ServerStatus entries with status ["+6+"]");
                }
			    }

            }
            catch(Exception e)
            {
                // Failures are logged and swallowed, so opmInit goes on without ppmErrFileExists
                // set.
                e.printStackTrace();
		        OUT.log(Level.SEVERE,"OPMPreProcessor.ppmErrFileHandling() :: Error occurred ",e );
            }
		    finally
                {
                try
                {
			        if(ssRs != null) ssRs.close();
		    	    if(ssAllRs != null) ssAllRs.close();
			    }
                catch(Exception e)
                {
			        OUT.log(Level.SEVERE,"OPMPreProcessor.ppmErrFileHandling() :: Close resource Error occurred ",e );
			    }
            }
        }
    }
}
