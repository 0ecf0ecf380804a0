/*
 * Lazily built singleton that reads its settings once, at construction. The protocol is HTTP
 * unless the OpManager startup properties set https to Enable. The preferred EventLog build number
 * comes from PlugInDetails.properties and the installed one from EventLog's build.properties.
 * getActiveDBName reports the database type from the DBType system property or, when that is
 * unset, from the url= line of EventLog's database_params.conf.
 */
package com.adventnet.me.opmanager.ela;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.PureUtils;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Properties;

public class CommonUtil {

	private String opmProtocol=null;
	/**
	 * Both values are fixed at construction; -1 means the number could not be read.
	 */
	public int preferredEventLogBuildNo,actualEventLogBuildNo;
	public static CommonUtil commonUtil=null;
	private CommonUtil()
	{
		OpManagerLogger.printLog(1,"CommonUtil class called");
		// opmProtocol is still null at this point, so getOpmangerProtocol goes on to read the
		// startup file.
		opmProtocol=getOpmangerProtocol();
		preferredEventLogBuildNo=getBuildNoFromOpManager();
		actualEventLogBuildNo=actualEventLogBuildNumber();
		OpManagerLogger.printLog(1,"CommonUtil inform:protocol:"+opmProtocol+"preferredEventLogBuildNo:"+preferredEventLogBuildNo+"actualEventLogBuildNo:"+actualEventLogBuildNo);
	}

	/**
	 * Synchronized so concurrent first callers share a single instance.
	 */
	public synchronized static CommonUtil getInstance(){
		if(commonUtil==null)
			commonUtil=new CommonUtil();
		return commonUtil;
	}
	
	public String getOpmProtocol()
	{
		return opmProtocol;
	}
	private String getOpmangerProtocol(){
		if(opmProtocol==null){

			// HTTP is set before the load, so a missing or unreadable file leaves HTTP. Only
			// "Enable", in any letter case, switches to HTTPS.
			opmProtocol="HTTP";
			try{
				Properties opmProperties=new Properties();
				opmProperties.load(new FileInputStream(FileConstants.OPMANAGER_STARTUP_PROPERTIES));
				if("Enable".equalsIgnoreCase(opmProperties.getProperty("https"))){
					opmProtocol="HTTPS";
					OpManagerLogger.printLog(1,"OPManager Protocol changed to HTTPS - property read from OpManagerStartUp.properties");
				}
			}catch(Exception ee){
				ee.printStackTrace();
			}
		}
		return opmProtocol;
	}
	public void setOpmProtocol(String protocol){
		opmProtocol=protocol;
	}
	
	private int getBuildNoFromOpManager()
	{
		//Build Number will come from OpManager
		String preferredBuildNo="-1";
		FileInputStream fis=null;
		try{
			File file=new File(FileConstants.HTML_DIR+"PlugInDetails.properties");
			Properties buildProp=new Properties();
			fis =new FileInputStream(file);
			buildProp.load(fis);
			// The default "-1" is kept when the key is absent or the file cannot be read.
			preferredBuildNo=buildProp.getProperty("EVENTLOG_BUILD_NUMBER",preferredBuildNo);
		}catch (Exception ee)
		{
			ee.printStackTrace();
		}
		finally{
			try{
			if(fis!=null)
				fis.close();
			}catch(Exception ex)
			{
				ex.printStackTrace();
			}
		}
		// A non-numeric value in the file throws NumberFormatException out of the constructor,
		// unlike read errors, which are caught above.
		return Integer.parseInt(preferredBuildNo);
	}

	private int actualEventLogBuildNumber()
	{
		//Actual Build Number from the installation
		int buildNumber=-1;
		FileInputStream fis=null;
		try{	
			File f = new File(PureUtils.rootDir+File.separator+"EventLog"+File.separator+"troubleshooting"+File.separator+"build.properties");
			Properties eventlogBuildProp = new Properties();
			fis =new FileInputStream(f);
			eventlogBuildProp.load(fis);
			String bNo = (String) eventlogBuildProp.get("buildnumber");
			// A missing file or a missing key (parseInt(null) throws) lands in the catch, leaving
			// -1, which is logged as not installed.
			buildNumber=Integer.parseInt(bNo);
		}catch(Exception e){
			OpManagerLogger.printLog(1,"EventLog Plug-In is not installed");
		}finally
		{
			try{
				if(fis!=null)
					fis.close();
			}catch(Exception ex)
			{
				ex.printStackTrace();
			}
		}
		OpManagerLogger.printLog(1," Build Number from Installation was "+buildNumber);
		return buildNumber;
	}

	public String getActiveDBName() throws Exception {
		String dbName = "";
			// The DBType system property takes precedence; the conf file is read only when it is
			// unset.
			dbName = System.getProperty("DBType");
			java.util.Vector conDet = null;
			if (dbName == null)
			{
				String rootDir = System.getProperty("user.dir");
				String dbfile = PureUtils.rootDir+"EventLog"+File.separator+"conf"+File.separator+File.separator+"database_params.conf";
				dbName = getDBType(dbfile);
			}
			
			javax.xml.parsers.DocumentBuilderFactory docFactory =
	            javax.xml.parsers.DocumentBuilderFactory.newInstance();
	        javax.xml.parsers.DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
	        docBuilder.setEntityResolver(new org.xml.sax.EntityResolver()
	        {
	            @Override
	            public org.xml.sax.InputSource resolveEntity(String publicId, String systemId) {
	                try {
	                	   File dbFile = new File("localhost.dtd");
	                       dbFile.createNewFile();
	                    return new org.xml.sax.InputSource(new java.io.FileInputStream("localhost.dtd"));
	                }
	                catch(Exception e) {
	                    e.printStackTrace();
	                }
	                return null;
	            }
	        });
	        return dbName;
	}
	
	private String getDBType(String path) throws Exception
	{
		// The default applies unless the url line mentions sqlserver or the file cannot be read.
		String dbType = "POSTGRESQL";
		FileInputStream fstream = null;
		DataInputStream in = null;
		BufferedReader br = null;

		try {
			fstream = new FileInputStream(path);

			in = new DataInputStream(fstream);
			br = new BufferedReader(new InputStreamReader(in));
			String strLine;
			String dbURL = "";
			while ((strLine = br.readLine()) != null) {
				if (strLine.contains("url=") && !strLine.contains("#url=")) {
					dbURL = strLine.substring(4);
				}
			}
			// The match is case-sensitive.
			if (dbURL.indexOf("sqlserver") != -1) {
				dbType = "mssql";
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (in != null) {
				// Closing the DataInputStream also closes the FileInputStream it wraps.
				in.close();
			}
			if (fstream != null) {
				fstream.close();
			}
		}

		return dbType;
	}
	
}
