/*
 * Starts, configures and stops the bundled EventLog plug-in server as a startup process. callMain
 * checks, in order, that the plug-in is installed, that its SSL scheme matches the web protocol,
 * that its build number is recent enough and that its web port is free; on any failure it stores a
 * message through OpManELACommandGen and returns. Otherwise it pushes ports, protocol, syslog
 * forwarding and locale into configuration and the database, then StartThread launches the run
 * script in the background. The finally block in callMain sets isInitialized on every exit,
 * including exceptions. shutDown runs the matching shutdown script.
 */
package com.adventnet.me.eventlog;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.me.opmanager.ela.CommonUtil;
import com.adventnet.me.opmanager.ela.EventLogDetails;
import com.adventnet.me.opmanager.ela.OpManELACommandGen;
import com.adventnet.me.opmanager.ela.OpManToELAPortUpdate;
import com.adventnet.me.opmanager.server.apminteg.APMIntegTopoObserver;
import com.adventnet.me.opmanager.server.syslog.SysLogDBUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.opm.util.DBParamsParser;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureUtils;
import com.adventnet.nms.util.RunProcessInterface;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.tools.prevalent.Wield;
import com.me.opmanager.observer.OpManagerObserverable;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Timer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ELAPluginProcess implements RunProcessInterface {

	private String separator = File.separator;
	boolean isInitialized = false;
	String mysqlPort = "";
	private String password = "";
	Properties eventlogProp = new Properties();
	private Timer eventlogTimer = null;
	/**
	 * Defaults to 15 minutes in milliseconds (15 * 60 * 1000 = 900000); callMain replaces it from
	 * its first argument.
	 */
	private long period = 15 * 60 * 1000;
	/**
	 * Filled by checkDBType with the database user, password, host, port, driver and both database
	 * type names.
	 */
	Hashtable hash = new Hashtable();
	String eventlogDBType = "";
	String opmDbType = "";
	String eventlogBuildIncompatability = "";
	private String osName = System.getProperty("os.name");
	/**
	 * Matching "indows" rather than "Windows" accepts an os.name with either case of the first
	 * letter.
	 */
	private boolean isWindows = osName.contains("indows");
	private String fileExt = isWindows ? ".bat" : ".sh";
 /**
  * Lazily set by getInstance; the constructor is public, so other instances can still be created
  * directly.
  */
 private static ELAPluginProcess elaPlug = null;


	public ELAPluginProcess() {
		OpManagerLogger.printLog(1, "ELAPlugin process called");
	}

	/**
	 * Synchronized so that two threads calling this for the first time cannot each create an
	 * instance.
	 */
	public synchronized static ELAPluginProcess getInstance() {
		if (elaPlug == null) {
			elaPlug = new ELAPluginProcess();
		}
		return elaPlug;
	}

	/**
	 * args[0] is a period in minutes, or the literal "NULL" to keep the default; for example "30"
	 * gives 30 * 60 * 1000 = 1800000 ms. A value that fails to parse is printed and the default
	 * stays.
	 */
	public void callMain(String[] args) {
		try {
			if (args.length > 0) {
				String periodargs = args[0];
				try {
					if (!periodargs.equals("NULL")) {
						this.period = Long.parseLong(periodargs) * 60 * 1000;
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}

			if (EventLogDetails.getInstance().isEventLogInstalled()) {

				int preferredEventLogBuildNo = CommonUtil.getInstance().preferredEventLogBuildNo;
				int actualEventLogBuildNo = CommonUtil.getInstance().actualEventLogBuildNo;
				// Both the SSL flag and checkDBType must run before the checks below, since
				// checkDBType fills eventlogDBType and opmDbType for the port rewrite further
				// down.
				boolean isSSL = isSSLEnabledEventLog();
				checkDBType();
				// Each failed check sets its message and returns early without starting the
				// plug-in; the finally block still marks the process initialized.
				if (NmsUtil.getProtocolName().equalsIgnoreCase("https")&& !(isSSL)) {
					eventlogBuildIncompatability = NmsUtil.GetString("webclient.eventlog.startup.message1");
					OpManagerLogger.printLog(1,"OpManager is running in secure mode and EventLog Plug-In is not in secure mode. So Please make EventLog Plug-In to run in secure mode");
					isInitialized = true;
					OpManELACommandGen.getInstance().setErrorMessage(eventlogBuildIncompatability);
					return;
				} else if (actualEventLogBuildNo < preferredEventLogBuildNo) {
					eventlogBuildIncompatability = NmsUtil.GetString("webclient.eventlog.startup.message2");
					OpManagerLogger.printLog(1,"Eventlog Plugin is not uptodate with the latest version. Current BuildNo is = " + actualEventLogBuildNo + ". Preferred Build No = " + preferredEventLogBuildNo);
					isInitialized = true;
					OpManELACommandGen.getInstance().setErrorMessage(eventlogBuildIncompatability);
					return;
				}

				mysqlPort = EventLogDetails.getInstance().getMySQLPort();
				boolean isEventLogRunning = EventLogDetails.getInstance().isEventLogRunning();
				eventlogProp = EventLogDetails.getInstance().getELAPortValues();
				// ELA_WS_PORT must parse as an integer; otherwise the exception reaches the outer
				// catch and the plug-in is never started.
				int port = Integer.parseInt(eventlogProp.getProperty("ELA_WS_PORT"));
				if (isEventLogRunning) {
					eventlogBuildIncompatability = NmsUtil.GetString("webclient.eventlog.startup.message3");
					OpManagerLogger.printLog(1, "Eventlog Web server port "+port+" is occupied.");
					OpManELACommandGen.getInstance().setErrorMessage(eventlogBuildIncompatability);
					isInitialized = true;
					return;
				}
				updateELAFeedDetails();

				// The port rewrite happens only when both databases are the same type, both MySQL
				// or both PostgreSQL; && binds tighter than ||, so each pair is tested as a unit.
				if (eventlogDBType.equalsIgnoreCase("mysql") && opmDbType.equalsIgnoreCase("mysql") || eventlogDBType.equalsIgnoreCase("postgresql") && opmDbType.equalsIgnoreCase("postgresql")) {
					this.changeMySqlPort();
				}
				updateProtocol();
			 updateSyslogPort();
			 if(isWindows){
				 registerELATopoOberver();
			 }
				// A locale failure is only logged and does not stop the plug-in from being
				// started.
				try {
               changeLocale(getLocale());
           } catch (Exception ee) {
               OpManagerLogger.printLog(1, "could not change the locale");
           }
				// The constructor starts the thread itself, so callMain returns without waiting
				// for the run script.
				new StartThread();

			} else {
				OpManagerLogger.printLog(1, " Eventlog Plug-In is not installed ");
				isInitialized = true;
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}finally{
     isInitialized = true;
    }
	}


 private boolean checkEventLogLicense(){
	 Wield wield = Wield.getInstance();
	 return wield.isModulePresent("EventLogMonitoring");
 }

 /**
  * Only obtains the APMIntegTopoObserver singleton; the returned reference is not kept, and
  * exceptions are printed.
  */
 private void registerELATopoOberver(){
  try{
   APMIntegTopoObserver aPMIntegTopoObserver = APMIntegTopoObserver.getInstance();
  }catch(Exception e){
   e.printStackTrace();
  }
 }

	public boolean isInitialized() {
		return isInitialized;
	}

	/**
	 * The shutdown script runs only when the plug-in is installed and active; any os.name not
	 * starting with "Linux" takes the cmd branch. The observer registry is shut down in both
	 * cases, unless an exception is thrown first.
	 */
	public void shutDown() {
		try {
			if (EventLogDetails.getInstance().isEventLogInstalled() && (EventLogDetails.getInstance().isEventLogActive())){
			 if(osName.startsWith("Linux")){
						String binLoc = PureUtils.rootDir + File.separator + "EventLog" + File.separator + "bin";
					 Runtime.getRuntime().exec("sh shutdown.sh", null, new File(binLoc)); 
				 }
				 else{
				 String work_dir1 = PureUtils.rootDir + File.separator + "EventLog" + File.separator + "bin";
				 Runtime rn = Runtime.getRuntime();
				 String[] cmdArr = {"cmd", "/c", work_dir1 + File.separator + "shutdown.bat", ">", "EventLog/serverstop.log"};
				 rn.exec(cmdArr);
				 }
			 isInitialized = true;
			}
			OpManagerObserverable oobj = OpManagerObserverable.getInstance();
   oobj.shutDown();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}


	//to do the startup jobs in a different class	
	class StartThread extends Thread {

		/**
		 * Starting in the constructor means that creating the object is enough to launch the
		 * plug-in.
		 */
		public StartThread() {
			start();
		}

		/**
		 * Sets SHOW_MODULE_NAME in PlugInDetails.properties first; a failure there is printed and
		 * the launch still goes ahead.
		 */
		public void run() {
			try {
				String elaProp = FileConstants.HTML_DIR + "PlugInDetails.properties";
				try{
					File propFile = new File(elaProp);
					Properties p = new Properties();
					p.load(new FileInputStream(propFile));

					p.setProperty("SHOW_MODULE_NAME", "true");
					// Properties.store rewrites the whole file from the loaded map, so the file's
					// own comments and key order are not kept.
					p.store(new FileOutputStream(propFile), null);
				}catch(Exception ee){
					ee.printStackTrace();
				}

				if(osName.startsWith("Linux")){
					try{
						String binLoc = PureUtils.rootDir + File.separator + "EventLog" + File.separator + "bin";
						// On Linux the script's standard output goes to a ProcessStreamThread,
						// which copies it into server_start_stop.log and keeps the pipe drained.
						Process proc = Runtime.getRuntime().exec("sh run.sh", null, new File(binLoc));
						String outputFile = PureUtils.rootDir + File.separator + "EventLog" + File.separator + "server_start_stop.log";
						ProcessStreamThread monitor = new ProcessStreamThread(proc.getInputStream(), outputFile);
						monitor.start();
					}catch(Exception e){
						e.printStackTrace();
					} 
				}
				else {
					Runtime rn = Runtime.getRuntime();
					String work_dir = PureUtils.rootDir + File.separator + "EventLog" + File.separator + "bin";
					String[] cmdArr = {"cmd.exe", "/C", work_dir + File.separator + "run.bat", ">", "EventLog/serverstart.log"};
					rn.exec(cmdArr);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}finally{
    isInitialized = true;
   }
		}

	}
	
	/**
	 * Copies a process's output stream line by line into a file until end of stream.
	 */
	class ProcessStreamThread extends  Thread {
		InputStream in;
		String outputFile ;
		ProcessStreamThread(InputStream in,String outputFile) {
			this.in=in;
			this.outputFile = outputFile;
		  }
		
			public void run() { 

	try { 
		InputStreamReader  isr= new InputStreamReader(in); 
		BufferedReader br = new BufferedReader(isr);
	   // Because the loop writes before it reads, "EventLog" becomes the file's first line,
	   // followed by each line the process prints.
	   String output = "EventLog";
		PrintWriter fwriter           =  new PrintWriter(outputFile);
		do {
		  fwriter.println(output);
		  fwriter.flush();
		  output = br.readLine();
		}while(output != null);
		isr.close();
		br.close();
		fwriter.close();
	} catch (Exception ee){  ee.printStackTrace();}  
	}
	}

	/**
	 * Reads the first Connector element of the plug-in's server.xml and treats an empty scheme
	 * attribute as "http"; only an exact lowercase "https" gives true. Any failure, such as a
	 * missing file or no Connector element, is printed and yields false.
	 */
	public boolean isSSLEnabledEventLog() {
		boolean isSSL = false;
		String webProtocol = "";
		try {
			String separator = File.separator;
			String xml_path = PureUtils.rootDir + File.separator + "EventLog" + File.separator + "conf" + separator + "server.xml";
			DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
			// Turning off external entities keeps the parser from pulling content from outside
			// server.xml.
			docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			docFactory.setExpandEntityReferences(false);
			DocumentBuilder docBuilder = docFactory.newDocumentBuilder();

			Document doc = docBuilder.parse(new FileInputStream(xml_path));
			Element ele = (Element) doc.getElementsByTagName("Connector").item(0);
			String protocol = ele.getAttribute("scheme");
			webProtocol = !"".equals(protocol) ? protocol : "http";
			isSSL = (webProtocol.equals("https")) ? true : false;

		} catch (Exception e) {
			e.printStackTrace();
		}
		return isSSL;
	}


	public void updateProtocol() {
		String protocol = NmsUtil.getProtocolName();
		CommonUtil.getInstance().setOpmProtocol(protocol);
		OpManToELAPortUpdate opmela = new OpManToELAPortUpdate();
		opmela.updateEventLogProtocolValueInOpManager();
	}

	/**
	 * init runs only while the plug-in is not yet active; after that the web server port is always
	 * pushed and the admin-page settings are always created.
	 */
	public void updateELAFeedDetails() {
		String fs = File.separator;
		try {
			if (EventLogDetails.getInstance().isEventLogInstalled()) { //Event log installed.
				OpManToELAPortUpdate opmantoelaportupdate = new OpManToELAPortUpdate();
				if (!EventLogDetails.getInstance().isEventLogActive()) { //If eventlog is not active yet.
					opmantoelaportupdate.init();
				}
				Properties p = EventLogDetails.getInstance().getELAPortValues();
				opmantoelaportupdate.updateEventLogPortValuesInOpManager(p.getProperty("ELA_WS_PORT"));
				opmantoelaportupdate.createEventLogSettingsInAdminPage();
			}
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	/**
	 * Copies database_params.conf line by line into a temp file, trimming each line, ending it
	 * with \n and replacing every "33335" with mysqlPort, then replaces the original with the temp
	 * file.
	 */
	public void changeMySqlPort() {
		String dbFile = PureUtils.rootDir + File.separator + "EventLog" + File.separator + "conf" + File.separator + "database_params.conf";
		String dbFileTmp = PureUtils.rootDir + File.separator + "EventLog" + File.separator + "conf" + File.separator + "database_params_Temp.conf";

		FileInputStream fstream1 = null;
		FileOutputStream fout = null;
		DataInputStream in = null;
		try {
			fstream1 = new FileInputStream(dbFile);
			fout = new FileOutputStream(dbFileTmp);
			in = new DataInputStream(fstream1);
			BufferedReader br = new BufferedReader(new InputStreamReader(in));
			String strLine;
			while ((strLine = br.readLine()) != null) {
				strLine = strLine.trim() + "\n";
				if (strLine.indexOf("33335") != -1) {
					strLine = strLine.replace("33335", mysqlPort);
				}
				// getBytes uses the platform default charset for the rewritten file.
				byte[] byteArray = strLine.getBytes();
				fout.write(byteArray);
			}
		} catch (Exception e) {
			OpManagerLogger.printLog(1, "Error " + e.getMessage());
		} finally {
			try {
				if (fstream1 != null) {
					fstream1.close();
				}
				if (fout != null) {
					fout.close();
				}
				if (in != null) {
					in.close();
				}
			} catch (Exception e) {
			}
		}

		File delFile = new File(dbFile);
		File renameFile = new File(dbFileTmp);

		try {
			// The original is deleted only when the temp file exists, so a missing temp file
			// leaves the original in place.
			if (delFile.exists() && renameFile.exists()) {
				boolean val = delFile.delete();
			}
			if (renameFile.exists()) {
				boolean val = renameFile.renameTo(delFile);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}


	private void checkDBType() {
		File dbFile = new File(FileConstants.DBPARAMS_CONF);
		String pno = "";
		String driverName = "";
		String userName = "";
		String passWord = "";
		String host = "";
		try {
			DBParamsParser parser = DBParamsParser.getInstance(dbFile);
			String url = parser.getURL();
			host = url.substring(url.indexOf("//") + 2, url.lastIndexOf(":"));

			Pattern p = Pattern.compile("//[^:]*:[0-9]*");
			Matcher m = p.matcher(url);

			if (m.find()) {
				pno = m.group().trim().substring(m.group().trim().indexOf(":") + 1);
			}
			driverName = parser.getDriverName();
			userName = parser.getUserName();
			passWord = parser.getPassword();
			eventlogDBType = CommonUtil.getInstance().getActiveDBName();
			opmDbType = parser.getDatabaseName();
			hash.put("userName", userName);
			// Hashtable rejects null values, so a null password is left out instead of stored.
			if (passWord != null) {
				hash.put("passWord", passWord);
			}
			hash.put("host", host);
			hash.put("port", pno);
			hash.put("driver", driverName);
			hash.put("eventlogDBType", eventlogDBType);
			hash.put("opmDbType", opmDbType);

		} catch (Exception e1) {
			OpManagerLogger.printLog(1, "cant able to get dbTypes");
			e1.printStackTrace();
		}
	}
	
	private String getLocale() throws Exception {
  return NmsUtil.language;
 }
 public void changeLocale(String locale) {
  BufferedWriter out = null;
  try {
   // Any locale containing "zh" is written as "zh_cn"; all others are written unchanged.
   if (locale.indexOf("zh") != -1) {
    locale = "zh_cn";
   }
   String SProps = PureUtils.rootDir + File.separator + "EventLog" + File.separator + "conf" + File.separator + "EventLogAnalyzer" + File.separator + "Locale.txt";
   // FileWriter replaces the contents of Locale.txt with just the locale string.
   out = new BufferedWriter(new FileWriter(SProps));
   out.write(locale);
  } catch (Exception ee) {
   ee.printStackTrace();
  } finally {
   try {
    if (out != null) {
     out.close();
    }
   } catch (Exception ee) {
    ee.printStackTrace();
   }
  }
 }

	/**
	 * Only when FORWARDDETAILS has no rows, adds one local forward entry and sets the forward
	 * status to match whether that add succeeded; exceptions are ignored.
	 */
	private void updateSyslogPort(){
		DataObject dObj = new WritableDataObject();
		try{
		SelectQuery selectQuery = new SelectQueryImpl(new Table("FORWARDDETAILS"));
		selectQuery.addSelectColumn(new Column("FORWARDDETAILS", "*"));
		dObj = DataAccess.get(selectQuery);
		if(dObj.isEmpty()){
		boolean addStatus =  SysLogDBUtil.getInstance().addSysLogForward("localhost", Long.valueOf("519"));
		if(addStatus){SysLogDBUtil.getInstance().changeForwardStatus("true");}
		else{SysLogDBUtil.getInstance().changeForwardStatus("false");}
		}
		}catch(Exception e){

		}
	}

}
