/*
 * Collects a support bundle: createSupportZip stages a thread dump, a database report, config
 * files, logs and diagnostic text files under the support directory, zips that directory into a
 * temporary folder, copies the archive back and deletes the staged folders, returning a download
 * path or null. getDBInfo builds the report by running three query batches on a shared
 * three-thread pool; executeDBQry formats each result and appends it to one shared line list that
 * checkAndWrite and writeIntoFile append to the report file. The static dbType must be set before
 * the batches run, because they choose query text by it. The other methods copy, zip, delete,
 * name, upload and log.
 */
package com.adventnet.me.opmanager.server.utils;

import HTTPClient.HTTPResponse;

import com.adventnet.management.scheduler.Scheduler;
import com.adventnet.me.opmanager.server.reports.ServerHealthReport;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.me.opmanager.server.util.SystemInfoUtil;
import com.adventnet.me.opmanager.server.util.XmlUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.netflow.dbutils.DBInfo;
import com.adventnet.netflow.dbutils.SupportUtility;
import com.adventnet.nms.store.relational.RelationalAPI;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureServerUtils;
import com.adventnet.nms.util.PureUtils;
import com.adventnet.opm.util.DBParamsParser;
import com.calvodex.opmanager.server.diagnostics.GenerateThreadDump;
import com.calvodex.opmanager.server.util.DBQueryUtil;
import com.me.opmanager.extranet.remote.communication.fw.probe.NOCServerCommAPI;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class SIFUtil {
   /**
    * Both the starting capacity of the shared report list and the flush threshold in
    * checkAndWrite: once the list holds 1000 or more lines it is written out and, on success,
    * cleared.
    */
   static final int MAXSIZE = 1000;
   /**
    * Database name compared against "MYSQL", "MSSQL" and "POSTGRESQL" to pick dialect-specific SQL
    * and log-copy steps. It is set either by initRelationalAPI or from PureServerUtils in
    * createSupportZip, and must hold a value before getDBInfo runs, because the query tasks call
    * equals on it.
    */
   static String dbType;
   /**
    * Install root with a trailing separator, so every path below is built by plain concatenation,
    * e.g. root + "logs".
    */
   private static String am_home = PureUtils.rootDir + File.separator;
   /**
    * Staging folder whose whole contents are zipped; like am_home it ends with a separator, so
    * sub-folder names are appended directly.
    */
   private static String supportDirectory = am_home + "support" + File.separator;
   /**
    * The shown code never reassigns this, so the zip-and-clean branch of createSupportZip runs on
    * every call.
    */
   private static boolean createZip = true;
    //creating a fixed thread pool of 3 for sif generation
    private static ExecutorService executor = Executors.newFixedThreadPool(3);


    /**
     * Declared static synchronized, so the class lock lets only one bundle be built at a time and
     * concurrent callers wait instead of sharing the staging folders. The steps before the try
     * block (thread dump, report, support analysis) throw to the caller; a failure inside the try
     * is logged and gives null. On success the result is "/support/" followed by the given name
     * without the ".zip" suffix.
     */
    public synchronized static String createSupportZip(String messageToSupport, String fileName) throws Exception{

        // Prefix of the returned link; the caller's base file name is appended only after the
        // archive is in place.
        String downLoadLink = "/support/";
        // Configuration files copied from FileConstants.CONF_DIR into support/conf; a name that
        // does not exist is skipped without error.
        String[] confFileList = {"alert.filters","clientparameters.conf","database_params.conf","data-dictionary.xml","DataManagement.xml","driverURLs.properties","maps.conf","NmsProcessesBE.conf","OIDType.data","opmanager_categoryInfo.xml","opmanager_diagnostics.xml","opmanager_snapshot_dial.xml","opmanager_snapshotInfo.xml","Ping.properties","Polling.conf","Ports.properties","securitydbData.xml", "seed.file","serverparameters.conf","SMSServer.conf","Threshold.conf","ups_monitors.xml","wrapper.conf", "opmanager_graphInfo.xml", "threads.conf", "discovery.properties", "FailOver.xml", "NOCServerDetails.xml","ZohoCreator.properties"};
        // The old report is deleted first because writeIntoFile opens it in append mode; without
        // this each bundle would repeat the lines of every earlier run.
        File dbInfFile = new File(am_home+"dbinfo.log");
        GenerateThreadDump.getInstance().generate();
        if(dbInfFile.exists()){
            dbInfFile.delete();
        }
        // When no RelationalAPI exists yet, initRelationalAPI creates one and sets dbType as a
        // side effect; otherwise dbType comes from the running server.
        if(NmsUtil.relapi == null) {
            initRelationalAPI();
        }
        else {
            dbType = PureServerUtils.getDatabaseName();
        }
        // getDBInfo blocks until its three query tasks finish and the last lines are written, so
        // dbinfo.log is complete before it is copied into debug further down.
        getDBInfo(am_home + "dbinfo.log");
        SystemInfoUtil.getInstance().createZipOfSupportAnalysis(false);
        try{
            // Staging folder for logs; it is later deleted through dirTemp after zipping, taking
            // the copied logs and restore logs with it.
            String tempFolder = supportDirectory+"logs";
            File dirTemp = new File(tempFolder);
            dirTemp.mkdirs();

            String debug = supportDirectory + "debug";
            File debugF = new File(debug);
            debugF.mkdirs();

            String confDebug = supportDirectory + "conf";
            File confDebugF = new File( confDebug);
            confDebugF.mkdirs();

            // Each listed name is copied only if present, so a missing optional file never stops
            // the loop.
            for (int i=0;i<confFileList.length;i++){
                if((new File(FileConstants.CONF_DIR+confFileList[i]).exists()))
                    copyFile(new File(FileConstants.CONF_DIR+confFileList[i]),confDebugF);
            }

            // Staging folder for the admin user's files; only Tree.xml is copied into it, further
            // down.
            String usersDebug = supportDirectory + "users"+File.separator+"admin";
            File usersDebugF = new File(usersDebug);
            usersDebugF.mkdirs();

            // Log copying has its own try so a failure here is logged and the rest of the bundle
            // is still built.
            try{
                String copyLog =	supportDirectory + "logs";
                File logFile = new File( am_home + "logs");
                // FileUtils.sizeOfDirectory sums the byte sizes of all files under logs
                // recursively.
                long size =(long)FileUtils.sizeOfDirectory(logFile);
                OpManagerLogger.printLog(1, "Size of the file --"+size);
                String excludeExtn = ".lck";
                // 52428800 bytes is 50 × 1024 × 1024. At or below it the whole logs tree is copied
                // except .lck files; above it copyLogFiles copies selectively. A 40 MB tree takes
                // the first branch, a 60 MB tree the second.
                if(size <= 52428800){
                    // copyDirectory appends the source folder's own name, so the copy lands in
                    // support/logs/logs, the same place the other branch uses.
                    copyDirectory( am_home + "logs",copyLog,excludeExtn);
                }
                else{
                    File dirLogTemp = new File(supportDirectory+"logs"+File.separator+"logs");
                    dirLogTemp.mkdirs();

                    // These sub-folders are made in advance so that when copyLogFiles targets
                    // dirLogTemp plus a folder name, copyFile finds an existing directory and puts
                    // the file inside it under its own name.
                    String[] logSubFolders = {"ncm", "netflow", "opm", "oputils", "fwa"};
                    for (String folderName : logSubFolders) {
                        File temp = new File(dirLogTemp + File.separator + folderName);
                        temp.mkdirs();
                    }
                    // Starts from the logs root itself; copyLogFiles gives no extra folder for a
                    // directory named "logs", so top-level log files go straight into dirLogTemp.
                    copyLogFiles(logFile, dirLogTemp);
                }
            }
            catch(Exception el){
                OpManagerLogger.printErr(1,"Exception in coping Logs Directory",el);
            }

            //Copy backup restore logs
            try {
                // Only .txt files directly in the backup folder are taken, into logs/restorelogs;
                // sub-folders and other extensions are skipped. Its own try keeps a failure here
                // from ending the bundle.
                File restoreLogs = new File(am_home + File.separator + "backup");
                if(restoreLogs.exists()) {
                    File dirRestoreLogTemp = new File(supportDirectory+"logs"+File.separator+"restorelogs");
                    dirRestoreLogTemp.mkdirs();
                    File[] restoreFileList = restoreLogs.listFiles();
                    for (int i = 0; i < restoreFileList.length; i++) {
                        String restoreFileName = restoreFileList[i].getName();
                        if ((restoreFileName.endsWith(".txt"))) {
                            copyFile(new File( am_home + File.separator + "backup" + File.separator + restoreFileName), dirRestoreLogTemp);
                        }
                    }
                }
            }catch(Exception ex){
                OpManagerLogger.printErr(1,"Exception in coping Files ",ex);
            }

            String osName = System.getProperty("os.name");

            try{
                // PostgreSQL server logs are collected only for that database, and only the two
                // newest .csv files from pg_log, into support/pgsql.
                if (dbType.equals("POSTGRESQL")){
                    File pgsqlLog =new File(supportDirectory + "pgsql");
                    pgsqlLog.mkdirs();
                    int fileCount = 0;
                    String pgsqlLogLocation = am_home + File.separator + "pgsql" + File.separator + "data" + File.separator + "pg_log";
                    File pgsqllogFile = new File(pgsqlLogLocation);
                    // Sorted newest first, so the first two .csv names met are the latest. With
                    // files [a.log, b.csv, c.csv, d.csv] in that order, b and c are copied, and at
                    // d the count is 2 and the loop breaks.
                    File[] fileList = sortFileListByDecendingDate(pgsqllogFile.listFiles());
                    for(int i=0; i<fileList.length; i++) {
                        String logfileName =fileList[i].getName();
                        if((logfileName.endsWith(".csv")) && (fileCount < 2)) {
                            fileCount++;
                            copyFile(new File(pgsqlLogLocation + File.separator + logfileName), pgsqlLog);
                        }else if(fileCount >= 2){
                            break;
                        }
                    }
                }
                // Each optional file is copied only when it exists. All share one try, so an
                // exception stops the remaining copies in this group but not the bundle.
                if(new File(am_home + File.separator + "users" + File.separator + "admin" + File.separator + "Tree.xml").exists())
                    copyFile(new File(am_home + File.separator + "users" + File.separator + "admin" + File.separator+"Tree.xml"), usersDebugF);
                if(new File(FileConstants.HOSTRESOURCE_XML).exists())
                    copyFile(new File(FileConstants.HOSTRESOURCE_XML), confDebugF);
                if(new File(am_home + File.separator + "Patch" + File.separator +"specs.xml").exists())
                    copyFile(new File(am_home + File.separator + "Patch" + File.separator +"specs.xml"), debugF);
                if(new File(FileConstants.ABOUT_PROPERTIES).exists())
                    copyFile(new File(FileConstants.ABOUT_PROPERTIES), debugF);
                if(new File(FileConstants.ADVENTNETLICENSE_XML).exists())
                    copyFile(new File(FileConstants.ADVENTNETLICENSE_XML), debugF);
                if(new File(am_home + "ipconfig.txt").exists())
                    copyFile(new File(am_home + "ipconfig.txt"), debugF);
                if(new File(am_home + "Dblog.txt").exists())
                    copyFile(new File(am_home + "Dblog.txt"), debugF);
                if(new File(am_home + "i18nlog.txt").exists())
                    copyFile(new File(am_home + "i18nlog.txt"), debugF);
                if(new File(am_home + "netstat.txt").exists())
                    copyFile(new File(am_home + "netstat.txt"), debugF);
                if(new File(am_home + "portconfigerr.txt").exists())
                    copyFile(new File(am_home + "portconfigerr.txt"), debugF);
                if(new File(am_home + "Serviceerr.txt").exists())
                    copyFile(new File(am_home + "Serviceerr.txt"), debugF);
                if(new File(am_home + "startserviceerr.txt").exists())
                    copyFile(new File(am_home + "startserviceerr.txt"), debugF);
                if(new File(am_home + "dbinfo.log").exists())
                    copyFile(new File(am_home + "dbinfo.log"), debugF);
                if(new File(am_home + File.separator + "blog" + File.separator +"customerInfo.txt").exists())
                    copyFile(new File(am_home + File.separator + "blog" + File.separator + "customerInfo.txt"), debugF);
            }
            catch(Exception e){
                OpManagerLogger.printErr(1,"Exception in Copying dbinfo log file ",e);
            }

            String currentTablename= DBParamsParser.getInstance(new File(PureUtils.rootDir + File.separator + "conf" + File.separator + "database_params.conf")).getURL();
            if( dbType.equals("POSTGRESQL")){
                int endIndex = (currentTablename.lastIndexOf("?") == -1) ? currentTablename.length() : currentTablename.lastIndexOf("?");
                currentTablename = currentTablename.substring(currentTablename.lastIndexOf("/")+1,endIndex);
            }else if( dbType.equals("MSSQL")){
                currentTablename = currentTablename.substring(currentTablename.lastIndexOf("/")+1, currentTablename.length());
            }
            // True for builds that are neither of the two flagged editions; otherwise decided by
            // the NetFlow entry in the support-info XML.
            boolean netflowDetailsNeeded = isNetflowDetailsNeeded();
            if(netflowDetailsNeeded)
            {
                SupportUtility.callMain();
                DBInfo.callMain();
            }
            // Keeps the caller's name without the ".zip" suffix; the returned link is built from
            // this value.
            String outFilename = fileName;

            fileName = fileName+".zip";

            if(createZip){
                File dirZipTemp = new File(am_home+File.separator+"tempzip");
                dirZipTemp.mkdirs();
                // The archive is written in tempzip, outside the support folder, so zipRecursively
                // does not walk into the archive while it is being written.
                fileName = am_home+File.separator+"tempzip"+File.separator+fileName;
                String zipDir = supportDirectory;
                ZipOutputStream out= new ZipOutputStream(new FileOutputStream(fileName));
                // Entry names keep the path below the install root with a leading separator, e.g.
                // "/support/conf/Ports.properties".
                zipRecursively(out, zipDir, am_home);
                // Closing writes the zip's central directory; the file must be closed before it is
                // copied, or the copy would be incomplete.
                out.close();
                // The finished archive goes into the support folder, then the temporary copy and
                // its now-empty folder are removed.
                copyFile(new File(fileName), new File(supportDirectory));
                new File(fileName).delete();
                dirZipTemp.delete();
                // After zipping, the staged logs, conf, users and debug folders are deleted so the
                // next bundle starts from empty folders; the pgsql folder is not in this list and
                // stays.
                File supportConfDir = new File(supportDirectory + "conf");
                File supportUsersDir  = new File(supportDirectory+"users");

                try
                {
                    emptyFile(dirTemp);
                    emptyFile(supportConfDir);
                    emptyFile(supportUsersDir);
                    emptyFile(debugF);
                }
                catch(Exception dte)
                {
                    OpManagerLogger.printErr(1,"Exception in deleting the Folder under support directory",dte);
                }
            }
            // Reached only when every step above completed without an exception escaping to the
            // catch below.
            downLoadLink = downLoadLink + outFilename;
        }
        catch(Exception e){
            // Any exception in the staging or zipping steps makes the method return null instead
            // of a link.
            OpManagerLogger.printErr(1,"There was a problem in creating the support file. Please zip it manually.",e);
            downLoadLink = null;
        }
        return downLoadLink;
    }
    /**
     * Walks the log tree recursively, newest files first, copying files into dirLogTemp. A
     * directory not named "logs" gets a sub-folder "/name" under dirLogTemp; files of deeper
     * folders also go into the sub-folder named after their own immediate folder, not a full
     * nested path. Files ending in .lck are never copied.
     */
    private static void copyLogFiles(File logFile, File dirLogTemp) {
        String dirName="";
        String logFileName = logFile.getName();
        if(logFile.isDirectory() && !logFileName.equals("logs")){
            dirName = File.separator+logFileName;
        }
        // Sorts by last-modified time, newest first, so any per-name limit would keep the latest
        // files.
        File[] fileList = (sortFileListByDecendingDate(logFile.listFiles()));

        for(int i=0; i<fileList.length; i++) {
            // Both counters are declared inside the loop, so they start at zero for each entry.
            int errCount =0;
            int outCount =0;
            if(fileList[i].isDirectory())
            {
                // Recursion passes the same dirLogTemp; only the immediate folder name decides
                // where the files go.
                copyLogFiles(fileList[i], dirLogTemp);
            }
            else{
                String logfileName =fileList[i].getName();
                boolean isCopyFile=true;
                // Names starting with stderr or stdout go through the count test; all other names
                // face only the .lck filter.
                if(Pattern.matches("stderr.*", logfileName))
                {
                    isCopyFile = ++errCount <= 20;
                }
                else if(Pattern.matches("stdout.*", logfileName))
                {
                    isCopyFile = ++outCount <= 20;
                }
                if( isCopyFile && !logfileName.endsWith(".lck"))
                {
                    // The source is rebuilt from the folder path and name; the target is
                    // dirLogTemp plus "/folder" for sub-folders, or dirLogTemp itself at the root.
                    copyFile(new File(logFile+File.separator+logfileName), new File(dirLogTemp+dirName));
                }
            }

        }
    }
    /**
     * Runs one query and renders its rows as fixed-width text lines under a title banner. Nothing,
     * not even the title, is appended when the result is empty or the query throws; the exception
     * is only printed. After appending, checkAndWrite may flush the shared list to the file named
     * by home.
     */
    public static void executeDBQry(String sqlQry,String title,String home,ArrayList toWrite){
        ArrayList list = new ArrayList();
        ArrayList newToWrite = new ArrayList();

        try{
            newToWrite.add("================================================================================================================================");
            newToWrite.add(title);
            newToWrite.add("================================================================================================================================");
            // DBQueryUtil returns each row as a String[]; the rest of this method casts every
            // element to that type.
            list = (ArrayList)DBQueryUtil.getDataAsArrays(sqlQry,true,false);
            if(!list.isEmpty())
            {
                // One width for every column, taken from the longest cell in the whole result.
                // Above 50 it drops to 40: longest 12 gives "%-12s", 45 stays 45, 80 becomes 40.
                // Cells longer than the width are not cut, only not padded.
                int maxLength = getMaxStrLength(list);
                if(maxLength > 50){
                    maxLength=40;
                }
                for(int i=0;i<list.size();i++)
                {

                    String tempLine = "";
                    String[] lineArray = new String[]{};
                    lineArray= (String[])list.get(i);
                    for(int k=0;k<lineArray.length;k++)
                    {
                        // The format string grows on top of text already formatted: row
                        // {"eth0","up"} at width 4 first gives "eth0\t", then formats
                        // "eth0\t%-4s\t" with "up" to give "eth0\tup  \t".
                        tempLine = tempLine+"%-"+maxLength +"s\t";

                        // Cells containing "%" are URL-decoded as UTF-8 before formatting; null
                        // and the literal text "null" are left alone. A decode failure prints a
                        // trace and keeps the raw value.
                        if(lineArray[k]!=null && !lineArray[k].equalsIgnoreCase("null") && (lineArray[k].indexOf("%") != -1)) {
                            try {
                                lineArray[k] = URLDecoder.decode(lineArray[k], "UTF-8");
                            }
                            catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                        tempLine=String.format(tempLine,lineArray[k]);
                    }
                    newToWrite.add(tempLine);
                }
                // Title and rows are gathered in a local list first and added in one call, so one
                // query's lines stay together.
                toWrite.addAll(newToWrite);
                checkAndWrite(toWrite, home);
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Returns true right away for builds with neither the OPM nor the OPMPLUS flag; only those
     * editions consult the module settings.
     */
    private static boolean isNetflowDetailsNeeded()
    {
        if((!NmsUtil.isOPM) && (!NmsUtil.isOPMPLUS))
        {
            return true;
        }

        Map<String, Boolean> moduleMap = getModulesToZip();
        // Reads the include flag of the module named exactly "NetFlow".
        return (boolean) moduleMap.get("NetFlow");
    }

    /**
     * Maps each Module element's name attribute to its include attribute. Boolean.valueOf gives
     * true only for "true" in any letter case, so any other or empty value means false. A missing
     * file gives an empty map; a repeated name keeps the last value.
     */
    private static Map<String, Boolean> getModulesToZip() {
        File f = new File(FileConstants.SUPPORTINFO_XML);
        Map<String, Boolean> moduleMap = new HashMap<>(3);

        if(f.exists()){
            Document sDoc= XmlUtil.createDocument(f.toString());
            NodeList moduleList = sDoc.getElementsByTagName("Module");
            int length = moduleList.getLength();
            for (int i = 0; i < length; i++) {
                Element elt = (Element) moduleList.item(i);
                moduleMap.put(elt.getAttribute("name"),Boolean.valueOf(elt.getAttribute("include")));
            }

        }
        return moduleMap;
    }

    /**
     * home is the report file path, not a folder. Three runnables share one line list; they run
     * together on the pool, so their sections may interleave in the file. The method waits for the
     * pool to finish, then writes whatever lines remain.
     */
    public static void getDBInfo(final String home){
        // Shared by all three tasks and by executeDBQry and checkAndWrite; lines reach the file
        // either when the list passes MAXSIZE or in the final write below.
        final ArrayList toWrite = new ArrayList(MAXSIZE);

        //task to get opm details from database
        Runnable taskOne = new Runnable() {
            public void run() {
                String qry1 = "";
                // The network query differs by dialect in how it cuts an address down to a network
                // name; MySQL and MSSQL are matched here in any letter case, and every other type
                // gets the split_part form.
                if (dbType.equalsIgnoreCase("MYSQL")) {
                    qry1 = "SELECT N.NAME NETWORK ,NETMASK ,TEMP.DEVICECOUNT ,COUNT(PARENTNET) AS INTERFACECOUNT FROM OPMNetwork N LEFT JOIN TopoObject T ON N.NAME=T.NAME LEFT JOIN IpAddress IA ON  IA.PARENTNET=N.NAME LEFT JOIN (SELECT CONCAT(SUBSTRING_INDEX(IPADDRESS,'.','3'),'.0') AS NETWORK,COUNT(NAME) DEVICECOUNT FROM TopoObject WHERE ISNODE='TRUE' GROUP BY NETWORK) AS TEMP ON TEMP.NETWORK=N.NAME GROUP BY PARENTNET";
                } else if (dbType.equalsIgnoreCase("MSSQL")) {
                    qry1 = "SELECT N.NAME as NETWORK ,NETMASK ,TEMP.DEVICECOUNT ,COUNT(PARENTNET) AS INTERFACECOUNT FROM OPMNETWORK N LEFT JOIN TOPOOBJECT T ON N.NAME=T.NAME LEFT JOIN IPADDRESS IA ON  IA.PARENTNET=N.NAME LEFT JOIN (SELECT parsename(IPADDRESS,4)+'.'+parsename(IPADDRESS,3)+'.'+parsename(IPADDRESS,2)+'.0' as NETWORK,COUNT(NAME) as DEVICECOUNT FROM TOPOOBJECT WHERE ISNODE='TRUE' group by parsename(IPADDRESS,4)+'.'+parsename(IPADDRESS,3)+'.'+parsename(IPADDRESS,2)+'.0') AS TEMP ON TEMP.NETWORK=N.NAME GROUP BY IA.PARENTNET,N.NAME,Netmask,DEVICECOUNT";
                } else {
                    qry1 = "SELECT N.NAME NETWORK ,T.NETMASK ,TEMP.DEVICECOUNT ,COUNT(PARENTNET) AS INTERFACECOUNT FROM OPMNetwork N LEFT JOIN TopoObject T ON N.NAME=T.NAME LEFT JOIN IpAddress IA ON  IA.PARENTNET=N.NAME LEFT JOIN (SELECT CONCAT(split_part(IPADDRESS,'.','1'),'.',split_part(IPADDRESS,'.','2'),'.',split_part(IPADDRESS,'.','3'),'.0') AS NETWORK,COUNT(NAME) DEVICECOUNT FROM TopoObject WHERE ISNODE='true' GROUP BY NETWORK) AS TEMP ON TEMP.NETWORK=N.NAME GROUP BY PARENTNET,N.NAME,T.NETMASK,DEVICECOUNT";
                }
                String qry2 = "select distinct(CATEGORY) as NAME ,count(*) as TOTALCOUNT from OpManagerObject group by CATEGORY";
                String qry3 = "select PARENTNODE as SwitchParentKey, count(*) as PORTCOUNT from IpAddress ipa, SwitchObject sw  where ipa.PARENTNODE =sw.NAME group by PARENTNODE";
                String qry4 = "select count(*) as TotalCount from SnmpInterface";
                String qry5 = "select distinct(PROTOCOL) as ProtocolName, count(*) as TotalCount from PolledData group by PROTOCOL";
                String qry6 = "select distinct(MapDB.NAME) as BusinessViewName, count(MapSymbol.NAME) as NoOfDevices from MapDB, MapSymbol where MapDB.NAME like '%bview.netmap'  and  MapDB.NAME=MapSymbol.MAPNAME group by MapDB.NAME";
                String qry7 = "select deviceMoid as DeviceMoid, ntServiceID as NTServiceID,status as Status, action as Action from NTServices order by deviceMoid";
                String qry8 = "select count(b.ruleID) as TotalRules, a.period as PollInterval from DeviceToEventLogRuleMap b,EventLogDeviceInfo a where a.deviceName=b.deviceName group by b.deviceName,a.period";
                // Service-name extraction is dialect-specific; for a database type other than the
                // three matched, qry9 stays empty.
                String qry9 = "";
                if (dbType.equals("MYSQL")) {
                    qry9 = "select distinct(substring_index(substring_index(NAME,'_',-2),'_',2))  as Services from InetService";
                } else if (dbType.equals("MSSQL")) {
                    qry9 = "select distinct(Substring(NAME,charindex('_',NAME)+1,len(NAME))) as Services from inetservice";
                } else if (dbType.equals("POSTGRESQL")) {
                    qry9 = "select distinct(substring(NAME,strpos(NAME,split_part(NAME, '_', 2)))) as Services from InetService";
                }
                String qry10 = "select distinct INTERFACENAME as DeviceName,  count(NAME) as TotalServices  from InetService group by INTERFACENAME";
                String qry11 = "select PROXYHOST,PROXYPORT,PROTOCOL,STATUS,NOPROXY from ProxyServerConfig";
                String qry12 = "select NAME as URLName, URL as URLAddress,USERNAME as UserName, QUERYSTRING as QueryString,MATCHCONTENT as MatchContent  from UrlObject";
                String qry13 = "SELECT COUNT(PolledData.ID) as TotalWMIPolledData from PolledData INNER JOIN WMIPolledData ON WMIPolledData.COLLECTDATANAME=PolledData.OID";
                String qry14 = "select IpAddress.PARENTNODE as ROUTERNAME, count(IpAddress.NAME) as TOTALINTERFACES from IpAddress, OpManagerObject where IpAddress.PARENTNODE=OpManagerObject.NAME and OpManagerObject.category='Router' group by IpAddress.PARENTNODE";
                String qry15 = "select distinct(POLICYNAME),PERIOD,count(POLICYNAME) as TotalCount from PolledData where PROTOCOL='spoll' group by POLICYNAME, PERIOD";
                // FROMTIME and ENDTIME are in milliseconds and are divided by 1000 to get seconds
                // for the dialect's timestamp conversion, e.g. 1500000 becomes 1500.
                String qry17 = "";
                if (dbType.equals("MYSQL")) {
                    qry17 = "select ARCHIVETABLENAME,LOOKUPTABLENAME,from_unixtime(FROMTIME/1000),from_unixtime(ENDTIME/1000), buildnumber from MetaTable";
                } else if (dbType.equals("MSSQL")) {
                    qry17 = "select ARCHIVETABLENAME,LOOKUPTABLENAME,(select DATEADD(ms, DATEDIFF(ms, GETUTCDATE(), GETDATE()), dateadd(ss, fromtime/1000,'1970-01-01'))),(select DATEADD(ms, DATEDIFF(ms, GETUTCDATE(), GETDATE()), dateadd(ss, endtime/1000,'1970-01-01'))), buildnumber from metatable";
                } else if (dbType.equals("POSTGRESQL")) {
                    qry17 = "select ARCHIVETABLENAME,LOOKUPTABLENAME,to_timestamp(FROMTIME/1000),to_timestamp(ENDTIME/1000), buildnumber from MetaTable";
                }
                String qry19 = "select MAILSERVERNAME as MAILSERVERNAME,MAILSERVERPORT as PORT,AUTHENTICATE as AUTHENTICATE,AUTHUSERNAME as USERNAME,TOEMAILID as TOEMAILID, FROMEMAILID as FROMEMAILID from MailServer";
                String qry20 = "select PROFILENAME as PROFILENAME,ACTIONNAME as ACTIONNAME from NotificationProfile";
                String qry21 = "select pa.AGENT as Name,ep.MAILFORMAT as MAIL,pc.STATUSPOLL as SPOLL,pc.TRAP as TRAP,pc.INTF as INTF,pc.SERVICE as SER,pc.WINSERVICE as WINSER,pc.EVENTLOG as EVTLOG,pc.ADMONITOR as DCMon,pc.EXCHANGEMONITOR as EXCMon,pc.MSSQLMONITOR as MSSQLMON,pc.ADSERVICE as DCSER,pc.EXCHANGESERVICE as EXCSER,pc.MSSQLSERVICE as MSSQLSER,pc.THRESHOLD as THOLD,pc.URL as URL,pc.CLEAR as CLEAR,pc.CRITERIANAME as CRITERIA from EMailProfile ep, NotificationProfile np,ProfileCriteria pc,ProfileAssociation pa where ep.PROFILEID=np.PROFILEID and pa.CRITERIAID=pc.CRITERIAID and pa.PROFILEID=np.PROFILEID";
                String qry22 = "select pa.AGENT as Name,pc.STATUSPOLL as SPOLL,pc.TRAP as TRAP,pc.INTF as INTF,pc.SERVICE as SER,pc.WINSERVICE as WINSER,pc.EVENTLOG as EVTLOG,pc.ADMONITOR as DCMon,pc.EXCHANGEMONITOR as EXCMon,pc.MSSQLMONITOR as MSSQLMon,pc.ADSERVICE as DCSER,pc.EXCHANGESERVICE as EXCSer,pc.MSSQLSERVICE as MSSQLSer,pc.THRESHOLD as THOLD,pc.URL as URL,pc.CLEAR as CLEAR,pc.CRITERIANAME as CRITERIA from SMSProfile ep, NotificationProfile np,ProfileCriteria pc,ProfileAssociation pa where ep.PROFILEID=np.PROFILEID and pa.CRITERIAID=pc.CRITERIAID and pa.PROFILEID=np.PROFILEID";
                String qry23 = "select pa.AGENT as Name,ep.COMMAND,pc.STATUSPOLL as SPOLL,pc.TRAP as TRAP,pc.INTF as INTF,pc.SERVICE as SER,pc.WINSERVICE as WINSER,pc.EVENTLOG as EVTLOG,pc.ADMONITOR as DCMon,pc.EXCHANGEMONITOR as EXCMon,pc.MSSQLMONITOR as MSSQLMon,pc.ADSERVICE as DCSer,pc.EXCHANGESERVICE as EXCSer,pc.MSSQLSERVICE as MSSQLSer,pc.THRESHOLD as THOLD,pc.URL as URL,pc.CLEAR as CLEAR,pc.CRITERIANAME as CRITERIA from RunCommandProfile ep,NotificationProfile np,ProfileCriteria pc,ProfileAssociation pa where ep.PROFILEID=np.PROFILEID and pa.CRITERIAID=pc.CRITERIAID and pa.PROFILEID=np.PROFILEID";
                String qry24 = "select pa.AGENT as Name,ep.COMMAND,ep.ARGS,pc.STATUSPOLL as SPOLL,pc.TRAP as TRAP,pc.INTF as INTF,pc.SERVICE as SERVICE,pc.WINSERVICE as WINSER,pc.EVENTLOG as EVTLOG,pc.ADMONITOR as DCMon,pc.EXCHANGEMONITOR as EXCMon,pc.MSSQLMONITOR as MSSQLMon,pc.ADSERVICE as DCSer,pc.EXCHANGESERVICE as EXCSer,pc.MSSQLSERVICE as MSSQLSer,pc.THRESHOLD as THOLD,pc.URL as URL,pc.CLEAR as CLEAR,pc.CRITERIANAME as CRITERIA from RunProgramProfile ep, NotificationProfile np,ProfileCriteria pc,ProfileAssociation pa where ep.PROFILEID=np.PROFILEID and pa.CRITERIAID=pc.CRITERIAID and pa.PROFILEID=np.PROFILEID";
                String qry25 = "Select count(PROFILEID) from (SELECT PROFILEID FROM (SELECT PROFILEID,CRITERIAID FROM ProfileAssociation GROUP BY PROFILEID,CRITERIAID) AS temp GROUP BY PROFILEID HAVING (COUNT(CRITERIAID)>1)) as temp1";
                String qry26 = "Select count(DISTINCT PROFILEID) from ProfileAssociation left join NotificationSeverity on ProfileAssociation.CRITERIAID=NotificationSeverity.CRITERIAID where SEVERITY IS NULL and AGENT like '%_URL'";
                String qry27 = "Select count(PROFILEID) from (SELECT PROFILEID FROM ( SELECT ProfileAssociation.PROFILEID,ProfileAssociation.CRITERIAID,CRITERIANAME FROM ProfileAssociation left join ProfileCriteria on ProfileAssociation.CRITERIAID=ProfileCriteria.CRITERIAID where CRITERIANAME='DEVICE_IPSLA' GROUP BY ProfileAssociation.PROFILEID,ProfileAssociation.CRITERIAID,CRITERIANAME) AS temp GROUP BY PROFILEID) as temp1";
                // Results land in the shared list in this call order, each under its own title.
                executeDBQry(qry1,"NETWORK INFORMATION",home,toWrite);
                executeDBQry(qry2,"TOTAL COUNT OF DEVICES GROUPED BY CATEGORY",home,toWrite);
                executeDBQry(qry3,"TOTAL NO OF PORTS IN A SWITCH",home,toWrite);
                executeDBQry(qry4,"TOTAL COUNT OF INTERFACES IN THE SNMP INTERFACE TABLE",home,toWrite);
                executeDBQry(qry5,"TOTAL COUNT OF POLLEDDATAS BASED ON THE TYPE OF PROTOCOL",home,toWrite);
                executeDBQry(qry6,"TOTAL COUNT OF DEVICES IN BUSINESS VIEWS",home,toWrite);
                executeDBQry(qry7,"WINDOWS SERVICES COUNT GROUPED BY DEVICEMOID",home,toWrite);
                executeDBQry(qry8,"WINDOWS EVENT LOG COUNT GROUPED BY MONITORINGINTERVAL",home,toWrite);
                executeDBQry(qry9,"LIST OF SERVICES MONITORED AND THEIR CORRESPONDING PORTS",home,toWrite);
                executeDBQry(qry10,"LIST OF SERVICES MONITORED GROUPED BY DEVICE NAME",home,toWrite);
                executeDBQry(qry11,"PROXY SERVER DETAILS",home,toWrite);
                executeDBQry(qry12,"URL MONITORS",home,toWrite);
                executeDBQry(qry13,"EXCHANGE MONITORS",home,toWrite);
                executeDBQry(qry14,"ROUTERS INFORMATION",home,toWrite);
                executeDBQry(qry15,"MONITORING INTERVAL",home,toWrite);
                executeDBQry(qry17,"METATABLE INFO",home,toWrite);
                executeDBQry(qry19,"MAIL SERVER DETAILS",home,toWrite);
                executeDBQry(qry20,"NOTIFICATION PROFILE DETAILS",home,toWrite);
                executeDBQry(qry21,"EMAIL NOTIFICATION PROFILE DETAILS",home,toWrite);
                executeDBQry(qry22,"SMS NOTIFICATION PROFILE DETAILS",home,toWrite);
                executeDBQry(qry23,"RUN COMMAND NOTIFICATION DETAILS",home,toWrite);
                executeDBQry(qry24,"RUN PROGRAM NOTIFICATION DETAILS",home,toWrite);
                executeDBQry(qry25,"MULTIPLE CRITERIA NOTIFICATION PROFILE COUNT",home,toWrite);
                executeDBQry(qry26,"ADDITIONAL URL CRITERIA NOTIFICATION PROFILE COUNT",home,toWrite);
                executeDBQry(qry27,"ADDITIONAL IPSLA CRITERIA NOTIFICATION PROFILE COUNT",home,toWrite);
            }
        };
        //task to get opm details from database
        Runnable taskTwo = new Runnable() {
            // Second batch: scheduler, map, maintenance, failover, rule counts, probe,
            // notification, dashboard, user, SMS and syslog queries, then the health report,
            // scheduler thread counts and virtualization tables.
            public void run() {
                String qry30 = "select mt.MS_NAME as SCHEDULARNAME,mt.MS_STATUS as STATUS,t.TI_EXECUTION_START_TIME as LASTEXECUTION_TIME,t.TI_SCHEDULETIME as NEXTSCHEDULE_TIME,cs.CS_REPEAT_FREQUENCY as FREQUENCY from MaintenanceTask mt inner join TaskInput t on mt.MS_MANAGE_SCHEDULEID=t.TI_SCHEDULEID or mt.MS_UNMANAGE_SCHEDULEID=t.TI_SCHEDULEID left join CalendarSchedule cs on t.TI_SCHEDULEID=cs.CS_SCHEDULEID";
                String qry32 = "select NAME,MAPNAME,LABEL,MENUNAME,PARENTNAME from MapSymbol where LABEL='undefined'";
                String qry33 = "select NAME,LABEL,MENUNAME from MapDB where LABEL='undefined'";
                String qry34 = "select NAME,DISPLAYNAME,TYPE from ManagedObject where DISPLAYNAME='undefined'";
                String qry35 = "select * from DatabaseMaintenance";
                String qry36 = "select PROTOCOL as ProtocolName, count(*) as TotalCount from ProcessDetails group by PROTOCOL";
                String qry40 = "";
                if (dbType.equals("POSTGRESQL")) {
                }
                String qry41 = "";
                if (dbType.equals("POSTGRESQL")) {
                }
                String qry42 = "select * from BEFailOver";
                String qry46 = "SELECT * FROM HardwareProps";
                String qry52 = "SELECT it.Name AS INTERFACETYPENAME,dv.POLLINTERVAL AS POLLINTERVAL FROM DefaultTemplateValues AS dv JOIN InterfaceDefinitionTemplate AS it ON dv.typeid=it.typeid";
                String qry53 = "SELECT COUNT(*) AS SYSLOGRULECOUNT FROM SYSLOGRULESLIST";
                String qry54 = "SELECT COUNT(*) AS TRAPPROCESSORCOUNT FROM TrapParsers";
                String qry55 = "SELECT COUNT(*) AS EVENTLOGRULECOUNT FROM EventLogRule";
                String qry56 = "SELECT COUNT(*) AS ALERTCOUNT FROM Alert";
                String qry57 = "";
                // The probe and regional-server query is built only when the server role is 1;
                // MySQL uses FROM_UNIXTIME and every other type DATEADD. For other roles qry57
                // stays empty and is skipped below.
                if (NmsUtil.getServerRole() == 1) {
                    if (dbType.equalsIgnoreCase("MYSQL")) {
                        qry57 = "SELECT mo.NAME, mo.STATUS , probe.ID , probe.PROBENATNAME ,probe.PROBENATPORT  ,probe.PROBENATPROTOCOL ,probe.SERVERMODE, probe.PROBEID, probe.STATUS  as pstatus, sh.SHAREDTYPE, sh.DOMAINNAME, sh.SHAREDURL, sh.USERNAME, sh.PASSWORD, FROM_UNIXTIME(RegInfo.LASTUPDATETIME/1000) from  ProbeNATSettings probe INNER JOIN  ManagedObject mo   ON mo.TYPE='Region' AND  probe.PROBEID=mo.PROBEID LEFT JOIN SharedStateFolderDetails sh ON sh.BATCHID=mo.PROBEID LEFT JOIN RegionalServerInfo RegInfo on RegInfo.NAME=mo.NAME";
                    } else {
                        qry57 = "SELECT mo.NAME, mo.STATUS , probe.ID , probe.PROBENATNAME ,probe.PROBENATPORT  ,probe.PROBENATPROTOCOL ,probe.SERVERMODE, probe.PROBEID, probe.STATUS  as pstatus, sh.SHAREDTYPE, sh.DOMAINNAME, sh.SHAREDURL, sh.USERNAME, sh.PASSWORD, DATEADD(s,RegInfo.LASTUPDATETIME/1000,'01-01-1970 05:30') from  ProbeNATSettings probe INNER JOIN  ManagedObject mo   ON mo.TYPE='Region' AND  probe.PROBEID=mo.PROBEID LEFT JOIN SharedStateFolderDetails sh ON sh.BATCHID=mo.PROBEID LEFT JOIN RegionalServerInfo RegInfo on RegInfo.NAME=mo.NAME";
                    }
                }
                String qry58 = "";
                // Looks up the current SystemLog archive table, the MetaTable row with endtime -1,
                // and puts that name straight into the FROM clause of qry58.
                String systemLogTable = (String) DBQueryUtil.getDataAsString("SELECT ARCHIVETABLENAME FROM MetaTable WHERE lookuptablename='SystemLog' AND endtime=-1");
                // Both forms return the ten newest triggered notifications by COLLECTIONTIME:
                // MSSQL uses TOP 10, the others LIMIT 10.
                if (dbType.equalsIgnoreCase("MSSQL")) {
                    qry58 = "SELECT TOP 10 np.PROFILENAME,sl.COLLECTIONTIME,mo.Name FROM " + systemLogTable + " sl JOIN NotificationProfile np ON np.profileid=sl.triggerid LEFT JOIN ManagedObject mo ON mo.moid=sl.moid ORDER BY sl.COLLECTIONTIME DESC";
                } else {
                    qry58 = "SELECT np.PROFILENAME,sl.COLLECTIONTIME,mo.Name FROM " + systemLogTable + " sl JOIN NotificationProfile np ON np.profileid=sl.triggerid LEFT JOIN ManagedObject mo ON mo.moid=sl.moid ORDER BY sl.COLLECTIONTIME DESC LIMIT 10";
                }
                String qry59 = "";
                // Dashboards with no real-time widget get 0 through IFNULL on MySQL and COALESCE
                // elsewhere, after the left join.
                if (dbType.equalsIgnoreCase("MYSQL")) {
                    qry59 = "SELECT DASHBOARDNAME, IFNULL(WidgetCount,0) AS REALTIMEWIDGETCOUNT FROM Dashboard d LEFT JOIN (SELECT dashboardid,COUNT(widgetid) WidgetCount FROM WidgetAssociation WHERE NAME LIKE 'Real%' GROUP BY dashboardid) AS temp ON temp.dashboardid=d.dashboardid";
                } else {
                    qry59 = "SELECT DASHBOARDNAME, COALESCE(WidgetCount,0) AS REALTIMEWIDGETCOUNT FROM Dashboard d LEFT JOIN (SELECT dashboardid,COUNT(widgetid) WidgetCount FROM WidgetAssociation WHERE NAME LIKE 'Real%' GROUP BY dashboardid) AS temp ON temp.dashboardid=d.dashboardid";
                }
                String qry60 = "SELECT aaa.NAME as username,bv.GROUPNAME as groupname from BusinessViewDetails bv inner join USERTOBUSINESSVIEWMAPPINGS ubv on bv.ID=ubv.BV_ID inner join AaaLogin aaa on aaa.LOGIN_ID=ubv.LOGIN_ID";
                String qry61 = "SELECT COUNT(*) FROM SMS_OUT WHERE DISPATCH_DATE IS NULL";
                String qry62 = "SELECT * FROM SYSLOGPORT";
                String qry63 = "SELECT * FROM VwVCENTERPROPS";
                String qry64 = "SELECT VHOST_ID, ENTITY_NAME, MOID, VwHOSTPROPS.VCENTER_ID, UUID, BUILD_INFO, CONNECTION_STATUS FROM VwHOSTPROPS INNER JOIN VwENTITYMOMAPPING ON VwHOSTPROPS.VHOST_ID=VwENTITYMOMAPPING.ENTITY_ID";
                String qry65 = "SELECT VM_ID, ENTITY_NAME, MOID, VwVMProps.VCENTER_ID, UUID, INSTANCE_UUID, OS_NAME, VM_POWERSTATE FROM VwVMProps INNER JOIN VwENTITYMOMAPPING ON VwVMProps.VM_ID=VwENTITYMOMAPPING.ENTITY_ID";
                String qry66 = "SELECT HOSTID, HOSTNAME, ENTITYNAME, MOID, DNSNAME,UUID, HOSTTYPE, VERSION, POWERSTATE FROM HyperVHostProps INNER JOIN HyperVEntityMOMap ON HyperVHostProps.HOSTID=HyperVEntityMOMap.ENTITYID";
                String qry67 = "SELECT VMID, VMNAME, ENTITYNAME, MOID, HOSTID, UUID, OSNAME, POWERSTATE, MARKFORDELETE FROM HyperVVMProps INNER JOIN HyperVEntityMOMap ON HyperVVMProps.VMID=HyperVEntityMOMap.ENTITYID";


                executeDBQry(qry30, "DOWNTIME SCHEDULARS DETAILS", home, toWrite);
                executeDBQry(qry32, "UNDEFINED MAPNAME DETAILS", home, toWrite);
                executeDBQry(qry33, "UNDEFINED MAPNAME DETAILS", home, toWrite);
                executeDBQry(qry34, "UNDEFINED MAPNAME DETAILS", home, toWrite);
                executeDBQry(qry35, "DATABASE MAINTENANCE DETAILS", home, toWrite);
                executeDBQry(qry36, "TOTAL COUNT OF PROCESS DETAILS GROUPED BY PROTOCOL", home, toWrite);

                executeDBQry(qry42, "BEFAILOVER DETAILS", home, toWrite);
                executeDBQry(qry46, "HARDWARE GLOBAL PROPS INFORMATION", home, toWrite);
                executeDBQry(qry52, "POLL INTERVAL FOR INTERFACES BY TYPE", home, toWrite);
                executeDBQry(qry53, "COUNT OF SYSLOG RULES", home, toWrite);
                executeDBQry(qry54, "COUNT OF TRAP PROCESSORS", home, toWrite);
                executeDBQry(qry55, "COUNT OF EVENTLOG RULES", home, toWrite);
                executeDBQry(qry56, "COUNT OF ALERTS", home, toWrite);
                // Runs only when the role check above filled qry57.
                if (!qry57.equals("")) {
                    executeDBQry(qry57, "PROBE DETAILS | REGINALSERVER INFO", home, toWrite);
                }
                executeDBQry(qry58, "NAME OF THE NOTIFICATION PROFILE TRIGERRED BY TIME(TOP 10)", home, toWrite);
                executeDBQry(qry59, "REAL TIME WIDGET COUNT PER DASHBOARD", home, toWrite);
                executeDBQry(qry60, "USER DETAILS", home, toWrite);
                executeDBQry(qry61, "PENDING SMS NOTIFICATION",home, toWrite);
                executeDBQry(qry62, "SYSLOG PORT DETAILS",home, toWrite);

                // Banner, health report and scheduler lines are added to the list directly, not
                // through executeDBQry, so no flush check happens for them here; they are written
                // by a later checkAndWrite or by the final write.
                toWrite.add("====================================================================================================");
                toWrite.add("UNSOLICITED TRAPS COUNT");
                toWrite.add("====================================================================================================");

                toWrite.addAll(getServerHealthReport());

                toWrite.addAll(schedulerDetails());

                toWrite.add("====================================================================================================");
                toWrite.add("Virtualization Details Starts");
                toWrite.add("====================================================================================================");
                executeDBQry(qry63, "VwVCENTERPROPS Config Details", home, toWrite);
                executeDBQry(qry64, "VwHOSTPROPS Config Details", home, toWrite);
                executeDBQry(qry65, "VwVMProps Config Details", home, toWrite);
                executeDBQry(qry66, "HyperVHostProps Config Details", home, toWrite);
                executeDBQry(qry67, "HyperVVMProps Config Details", home, toWrite);
            }
        };
        //task to get opm details from database
        Runnable taskThree = new Runnable() {
            // Third batch: Xen configuration, counts of VMware mapping rows whose entity id has no
            // row in the matching props table, and full dumps of the business view and map tables.
            public void run() {
                String qry68 = "SELECT * FROM XenServerPools";
                String qry69 = "SELECT XENSERVER_ID, ENTITY_NAME, MOID, MASTER_ID, UUID, BUILD_NO, PRODUCT_VERSION, IS_MASTER FROM XenServerProps INNER JOIN XenEntityMOMap ON XenServerProps.XENSERVER_ID=XenEntityMOMap.ENTITY_ID";
                String qry70 = "SELECT XenVMProps.VM_ID, ENTITY_NAME, MOID, MASTER_ID, UUID, POWER_STATE, HOME_SERVER, XENSERVER_ID, OSNAME, TOOLS_STATUS FROM XenVMProps INNER JOIN XenEntityMOMap ON XenVMProps.VM_ID=XenEntityMOMap.ENTITY_ID LEFT JOIN XenVMToHostMap ON XenVMProps.VM_ID=XenVMToHostMap.VM_ID";
                String qry71 = "SELECT * FROM BusinessViewDetails ORDER BY NAME";
                String qry72 = "SELECT * FROM ManagedGroupObject ORDER BY NAME";
                String qry73 = "SELECT * FROM MapDB ORDER BY NAME";
                String qry74 = "SELECT * FROM MapSymbol ORDER BY MAPNAME";
                String qry75 = "SELECT * FROM MapLink ORDER BY MAPNAME";
                String qry76 = "SELECT * FROM GroupTable ORDER BY NAME";
                String qry77 = "SELECT * FROM MapUserProps ORDER BY MAPNAME";

                // Each count is the number of VwENTITYMOMAPPING rows of one entity type whose
                // ENTITY_ID is missing from that type's props table.
                String qry78 = "SELECT count(*) FROM VwENTITYMOMAPPING WHERE ENTITY_ID NOT IN (SELECT FOLDER_ID FROM VwFOLDERPROPS) and ENTITY_TYPE IN ('Folder','DefaultFolder')";
                String qry79 = "SELECT count(*) FROM VwENTITYMOMAPPING WHERE ENTITY_ID NOT IN (SELECT DATACENTER_ID FROM VwDATACENTERPROPS) and ENTITY_TYPE = 'Datacenter'";
                String qry80 = "SELECT count(*) FROM VwENTITYMOMAPPING WHERE ENTITY_ID NOT IN (SELECT CLUSTER_ID FROM VwCLUSTERPROPS) and ENTITY_TYPE IN ('ClusterComputeResource','ComputeResource')";
                String qry81 = "SELECT count(*) FROM VwENTITYMOMAPPING WHERE ENTITY_ID NOT IN (SELECT VHOST_ID FROM VwHOSTPROPS) and ENTITY_TYPE = 'HostSystem'";
                String qry82 = "SELECT count(*) FROM VwENTITYMOMAPPING WHERE ENTITY_ID NOT IN (SELECT VM_ID FROM VwVMProps) and ENTITY_TYPE = 'VirtualMachine'";
                String qry83 = "SELECT count(*) FROM VwENTITYMOMAPPING WHERE ENTITY_ID NOT IN (SELECT VDATASTORE_ID FROM VwDATASTOREPROPS) and ENTITY_TYPE = 'Datastore'";
                String qry84 = "SELECT count(*) FROM VwENTITYMOMAPPING WHERE ENTITY_ID NOT IN (SELECT POOL_ID FROM VwRESOURCEPOOLPROPS) and ENTITY_TYPE = 'ResourcePool'";
                String qry85 = "SELECT count(*) FROM VwENTITYMOMAPPING WHERE ENTITY_ID NOT IN (SELECT VAPP_ID FROM VwVirtualAppProps) and ENTITY_TYPE = 'VirtualApp'";
                String qry86 = "SELECT count(*) FROM VwENTITYMOMAPPING WHERE ENTITY_ID NOT IN (SELECT NETWORK_ID FROM VwNETWORKPROPS) and ENTITY_TYPE = 'Network'";
                String qry87 = "SELECT count(*) FROM VwENTITYMOMAPPING WHERE ENTITY_ID NOT IN (SELECT DVSWITCH_ID FROM VwDVSWITCHPROPS) and ENTITY_TYPE = 'VmwareDistributedVirtualSwitch'";
                String qry88 = "SELECT count(*) FROM VwENTITYMOMAPPING WHERE ENTITY_ID NOT IN (SELECT DVPORTGROUP_ID FROM VwDVPORTGROUPPROPS) and ENTITY_TYPE = 'DistributedVirtualPortgroup'";
                String qry89 = "SELECT OpManagerObject.NAME, ENTITY_ID, VwENTITYMOMAPPING.MOID, DISPLAYNAME FROM OpManagerObject INNER JOIN ManagedObject ON OpManagerObject.NAME=ManagedObject.NAME LEFT JOIN VwENTITYMOMAPPING ON ManagedObject.MOID=VwENTITYMOMAPPING.MOID WHERE VIRTUALTYPE IN ('VMware-Host','VMware-vCenter','VMware-VM')";
                executeDBQry(qry68, "XenServerPools Config Details", home, toWrite);
                executeDBQry(qry69, "XenServerProps Config Details", home, toWrite);
                executeDBQry(qry70, "XenVMProps Config Details", home, toWrite);
                executeDBQry(qry78, "VMware Stale Folder Count ", home, toWrite);
                executeDBQry(qry79, "VMware Stale Datacenter Count ", home, toWrite);
                executeDBQry(qry80, "VMware Stale Cluster Count ", home, toWrite);
                executeDBQry(qry81, "VMware Stale HostSystem Count ", home, toWrite);
                executeDBQry(qry82, "VMware Stale VirtualMachine Count ", home, toWrite);
                executeDBQry(qry83, "VMware Stale Datastore Count ", home, toWrite);
                executeDBQry(qry84, "VMware Stale ResourcePool Count ", home, toWrite);
                executeDBQry(qry85, "VMware Stale VirtualApp Count ", home, toWrite);
                executeDBQry(qry86, "VMware Stale Network Count ", home, toWrite);
                executeDBQry(qry87, "VMware Stale DSwitch Count ", home, toWrite);
                executeDBQry(qry88, "VMware Stale DVPortGroup Count ", home, toWrite);
                executeDBQry(qry89, "VMware VirtualType Incorrect Updates ", home, toWrite);
                toWrite.add("====================================================================================================");
                toWrite.add("Virtualization Details Ends");
                toWrite.add("====================================================================================================");

                toWrite.add("====================================================================================================");
                toWrite.add("********** BusinessView Details **********");
                toWrite.add("====================================================================================================");

                // Business view tables are queried after the virtualization closing banner so
                // their section follows it in this task's output.
                executeDBQry(qry71, "BusinessViewDetails", home, toWrite);
                executeDBQry(qry72, "ManagedGroupObject", home, toWrite);
                executeDBQry(qry73, "MapDB", home, toWrite);
                executeDBQry(qry74, "MapSymbol", home, toWrite);
                executeDBQry(qry75, "MapLink", home, toWrite);
                executeDBQry(qry76, "GroupTable", home, toWrite);
                executeDBQry(qry77, "MapUserProps", home, toWrite);
            }
        };
        // The previous call left the pool shut down, so a new pool of three threads is made; three
        // threads let all three tasks run at once.
        if (executor.isShutdown())
            executor = Executors.newFixedThreadPool(3);

        executor.submit(taskOne);
        executor.submit(taskTwo);
        executor.submit(taskThree);
        // shutdown accepts no new tasks but lets the three submitted ones finish.
        executor.shutdown();

        try {
            // Waits in five-minute slices until every task has ended; an interrupt prints a trace,
            // stops the wait and goes on to the final write.
            while (!executor.isTerminated()) {
                executor.awaitTermination(5, TimeUnit.MINUTES);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // Writes the lines that were never flushed, fewer than MAXSIZE or added after the last
        // flush.
        if(!toWrite.isEmpty())
        {
            writeIntoFile(toWrite,home);
        }
    }

    /**
     * Builds a text table with one row per scheduler name from Scheduler.getAllSchedulerNames,
     * each column left-aligned to 30 characters: name, total, active and idle thread counts.
     */
    public static ArrayList schedulerDetails(){

       ArrayList toRet = new ArrayList();
       toRet.add("====================================================================================================");
       toRet.add("SCHEDULER DETAILS");
       toRet.add("====================================================================================================");
       toRet.add(String.format("%-30s\t","THREAD NAME")+String.format("%-30s\t","TOTAL THREAD COUNT")+String.format("%-30s\t","ACTIVE THREAD COUNT")+String.format("%-30s\t","IDLE THREAD COUNT"));
       Vector v = Scheduler.getAllSchedulerNames();
       for(int e =0;e<v.size();e++){
           String schedulerName = v.get(e).toString();
           Scheduler scheduler = Scheduler.getScheduler(schedulerName);
           toRet.add(String.format("%-30s\t",schedulerName)+String.format("%-30s\t",scheduler.getNumThreads())+String.format("%-30s\t",scheduler.getActiveThreads())+String.format("%-30s\t",scheduler.getIdleThreads()));
       }
       return toRet;
    }

    /**
     * Flattens ServerHealthReport.getData("ALL", null), read as device name to protocol to a map
     * whose "repList" holds Properties, into one line per Properties: device and protocol padded
     * to 40, DispName to 10, LtimeVal to 40. On an exception the trace is printed and the lines
     * gathered so far are returned.
     */
    public static ArrayList getServerHealthReport(){

        Map healthReportMap = new LinkedHashMap();
        ServerHealthReport healthReport = new ServerHealthReport();
        ArrayList healthList = new ArrayList();
        healthList.add("================================================================================================");
        healthList.add("SEARVER HEALTH REPORT [ DIAGNOSTICS ]");
        healthList.add("=================================================================================================");
        try {
            healthReportMap=(Map)healthReport.getData("ALL",null);
            for (Object key : healthReportMap.keySet()) {
                HashMap outHashMap = (HashMap) healthReportMap.get(key);
                String devName = key.toString();
                for (Object key2 : outHashMap.keySet()) {
                    HashMap innerHashMap = (HashMap) outHashMap.get(key2);
                    String protoclName = key2.toString();
                    ArrayList templist = (ArrayList)innerHashMap.get("repList");
                    for(int k=0;k<templist.size();k++)
                    {
                        Properties prop = (Properties)templist.get(k);
                        String propLine = String.format("%-10s\t",prop.get("DispName"))+String.format("%-40s\t",prop.get("LtimeVal"));
                        healthList.add(String.format("%-40s\t",devName)+String.format("%-40s\t",protoclName)+propLine);
                    }
                }
            }
        } catch (Exception ee) {
            ee.printStackTrace();
        }
        return healthList;
    }

    /**
     * Longest non-null cell length over all rows; 0 for an empty list or when every cell is null.
     * Each element must be a String[].
     */
    public static int getMaxStrLength(ArrayList toWrite){
        int maxLength=0;
        for(int i=0;i<toWrite.size();i++){
            String[] temp = (String[])toWrite.get(i);
            for(int j=0;j<temp.length;j++){
                if(temp[j]!=null && maxLength < temp[j].length()){
                    maxLength=temp[j].length();
                }
            }
        }
        return maxLength;
    }
    /**
     * Writes only once the list has reached MAXSIZE lines, and clears it only if the write
     * succeeded, so lines from a failed write stay in the list for a later attempt.
     */
    public static void checkAndWrite(ArrayList toWrite,String home){
        if(toWrite.size()<MAXSIZE)
            return;
        if(writeIntoFile(toWrite,home)){
            toWrite.clear();
        }
    }

    /**
     * Appends each element as its own line to the file at home, creating the file if needed. Each
     * element must be a String. If the writer cannot be opened, the first println fails and is
     * caught, so the method returns false; an empty list returns true without writing.
     */
    public static boolean writeIntoFile(ArrayList toWrite,String home){
        PrintWriter printwriter = null;
        try{
            printwriter =new PrintWriter(new BufferedWriter(new FileWriter(home, true)));
        }catch(Exception pwexp){
            OpManagerLogger.printErr(1,"Exception in print writer initialization",pwexp);
        }
        boolean toRet = true;

        try{
            Iterator ite = toWrite.iterator();
            while(ite.hasNext()){
                printwriter.println((String)ite.next());
            }
        }catch(Exception pwexp){
            OpManagerLogger.printErr(1,"problem in print writer",pwexp);
            toRet = false;
        }finally{
            if(printwriter!=null){
                printwriter.flush();
                printwriter.close();
            }
        }

        return toRet;
    }
    /**
     * Deletes depth-first: children first, then the folder itself. It stops at the first child
     * that cannot be deleted and returns false; otherwise it returns the result of deleting dir,
     * which is false for a path that does not exist.
     */
    public static boolean emptyFile(File dir)

    {

        if (dir.isDirectory())

        {

            String[] children = dir.list();

            for (int i=0; i<children.length; i++)

            {

                boolean success = emptyFile(new File(dir, children[i]));

                if (!success)

                {

                    return false;

                }

            }

        }

        return dir.delete();

    }

    /**
     * Adds every file and folder under directory to the zip. Entry names are the absolute path cut
     * from index home.length()-1, the separator that ends home, so with home "/opt/app/" a file
     * "/opt/app/support/debug/x.txt" becomes "/support/debug/x.txt". Folders get an entry ending
     * in a separator before their contents are added.
     */
    public static void zipRecursively(ZipOutputStream jos,String directory,String home)
    {

        File dir = new File(directory);
        File[] files = dir.listFiles();
        ZipEntry je = null;
        String fi = null;
        File file = null;
        for(int i=0;i<files.length;i++)
        {
            file = files[i];
            fi = file.getAbsolutePath();
            if(file.isDirectory())
            {
                String supportdir = fi.substring(home.length()-1,fi.length());
                je = new ZipEntry(supportdir+File.separator);
                try
                {
                    // A failed entry is only logged; the loop still recurses or copies content.
                    jos.putNextEntry(je);
                }
                catch(IOException ioe)
                {
                    OpManagerLogger.printErr(1, "", ioe);
                }
                // Recurses with the same home so every depth uses the same cut point.
                zipRecursively(jos,fi, home);
            }
            else
            {
                String supportfile = fi.substring(home.length()-1,fi.length());
                je = new ZipEntry(supportfile);
                try
                {
                    jos.putNextEntry(je);
                }
                catch(IOException ioex)
                {
                    OpManagerLogger.printErr(1, "", ioex);
                }
                try
                {
                    // Writes the file's bytes into the entry just opened; the next putNextEntry
                    // closes it, as ZipOutputStream does for an open entry. A read failure is
                    // logged and the walk goes on.
                    getFileContents(file.getAbsolutePath(),jos);
                }
                catch(Exception fe)
                {
                    OpManagerLogger.printErr(1, "Exception in getFileContents", fe);
                }
            }
        }
    }
    /**
     * Copies a file into ous in 1024-byte chunks, returning false if the file cannot be opened or
     * read. It closes only its own input streams; ous stays open for the caller.
     */
    public static boolean getFileContents(String fileName ,OutputStream ous)
    {
        byte bytes[] ;
        File fi = new File(fileName);

        FileInputStream fis = null;
        BufferedInputStream bis = null;
        try
        {
            fis = new FileInputStream(fi);
            bis = new BufferedInputStream(fis);
            bytes = new byte[1024];
            int i;
            while((i = bis.read(bytes)) != -1)
            {
                    ous.write(bytes,0,i);
            }
        }
        catch(FileNotFoundException fnfe)
        {
            OpManagerLogger.printErr(1, "Exception thrown in getfilecontents method", fnfe);
            return false;
        }
        catch(IOException ioe)
        {
            OpManagerLogger.printErr(1, "Exception thrown in getContentfiles method", ioe);
            return false;
        }
        finally
        {
            try
            {
                if(fis != null)
                {
                    fis.close();
                }
                if(bis != null)
                {
                    bis.close();
                }
            }
            catch(Exception e)
            {
                OpManagerLogger.printErr(1, "Exception thrown in getContentfiles method", e);
            }
        }
        return true;
    }

    /**
     * Builds "OpMan_<build>_<Mon>_<day>_<year>_<hour>_<minute>_<second>" from the current time
     * with unpadded numbers, so 9:05:07 gives "_9_5_7". Calendar.MONTH starts at 0, matching the
     * array index. Role 1 adds "_Central"; role 2 adds "_Probe_" and the region id.
     */
    public static String getFileName()
    {
        String[] Months = {"Jan", "Feb", "Mar", "Apr",
                "May", "Jun", "Jul", "Aug",
                "Sep", "Oct", "Nov", "Dec"};

        Calendar rightNow = Calendar.getInstance();
        String uniqueTimeStr = Months[rightNow.get(Calendar.MONTH)] + "_" + rightNow.get(Calendar.DATE) + "_" +
                rightNow.get(Calendar.YEAR) + "_" + rightNow.get(Calendar.HOUR_OF_DAY) + "_" +
                rightNow.get(Calendar.MINUTE) + "_" + rightNow.get(Calendar.SECOND);
        String fileName = "OpMan_" + OpManagerUtil.getInstance().getBuildNumber() + "_" + uniqueTimeStr;

            if(NmsUtil.getServerRole()==1){
                fileName = fileName+"_Central";
            }else if(NmsUtil.getServerRole()==2) {
                String  probename = NOCServerCommAPI.getInstance().getRegionID();
                fileName = fileName+"_Probe_"+probename;
            }
           return fileName;
    }
    /**
     * Copies only when source exists, is a folder and is not empty, placing the copy at
     * destination/<source name>, e.g. source "…/logs" into "support/logs" gives
     * "support/logs/logs". Returns whether a copy was made.
     */
    public static boolean copyDirectory(String source, String destination,String excludeExtn)
    {
        File src = new File(source);
        if(src.exists() && src.isDirectory() && (src.list().length!=0))
        {
            File dest = new File(destination);
            File destsrc = new File(dest.getPath()+File.separator+src.getName());
            copyRecursively(getListOfFiles(src), destsrc.getPath(),excludeExtn);
            return true;
        }
        return false;
    }
    /**
     * Copies one file and returns false for a null argument or an I/O error. When destFile is an
     * existing folder the copy keeps the source name inside it; otherwise destFile is the target
     * path itself and is overwritten.
     */
    public static boolean copyFile(File sourceFile, File destFile)
    {
        BufferedOutputStream bos = null;
        FileInputStream fr = null;
        BufferedInputStream bis = null;
        PrintStream ps = null;
        try
        {
            if((sourceFile == null) || (destFile == null))
            {
                return false;
            }
            // Creates the parent folder of destFile first, so a target file path in a new folder
            // can still be written.
            File parentDestFile_lv = new File(destFile.getParent());
            if((parentDestFile_lv != null) && (!parentDestFile_lv.exists())) {
                parentDestFile_lv.mkdirs();
            }
            // Only an existing directory counts here; a path that does not exist yet is treated as
            // the target file name.
            if(destFile.isDirectory())
            {
                destFile = new File(appendFileSeparator(destFile.getAbsolutePath())+sourceFile.getName());
            }
            // FileOutputStream truncates an existing target before the copy starts.
            ps = new PrintStream(new FileOutputStream(destFile));
            bos = new BufferedOutputStream(ps);
            fr = new FileInputStream(sourceFile);
            bis = new BufferedInputStream(fr);
            int i;
            // Copies one byte per call; the buffered streams keep this from becoming one disk
            // access per byte.
            while(((i = bis.read()) != -1))
            {
                bos.write(i);
            }
            bos.flush();
        }
        catch(IOException io)
        {
            OpManagerLogger.printErr(1, "Exception in copyFile", io);
            return false;
        }
        finally
        {
            try
            {
                if(bis != null)
                    bis.close();
                if(fr != null)
                    fr.close();
                if(bos != null)
                    bos.close();
                if(ps != null)
                    ps.close();
            }
            catch(Exception e)
            {
                OpManagerLogger.printErr(1, "Exception in copyFile", e);
            }
        }
        return true;
    }
    /**
     * Recreates the tree under dest: dest is created if missing, sub-folders are copied
     * recursively into dest/<name>, and a file is skipped when its name ends with excludeExtn.
     */
    public static void copyRecursively(File[] files , String dest,String excludeExtn)
    {
        File f = new File(dest);
        if(!f.exists()) {
            f.mkdirs();
        }
        for(int i=0;i< files.length;i++)
        {
            f = (File)files[i];
            if(f.isDirectory())
            {
                copyRecursively(getListOfFiles(f), appendFileSeparator(dest)+f.getName(),excludeExtn);
            }
            else
            {
                if(!f.getName().endsWith(excludeExtn))
                copyFile(f, new File(dest));
            }
        }
    }
    /**
     * Turns src.list() into absolute File objects in the same order, an order File.list does not
     * guarantee.
     */
    public static File[] getListOfFiles(File src)
    {
        File[] file;
        String[] fileArr;
        String tmpStr = src.getAbsolutePath()+File.separator;
        fileArr = src.list();
        file = new File[fileArr.length];
        for(int i=0;i< fileArr.length;i++)
        {
            file[i] = new File(tmpStr+fileArr[i]);
        }
        return file;
    }
    /**
     * Makes sure a path ends with exactly one separator when it had none: "a/b" becomes "a/b/",
     * "a/b/" stays, and null becomes the separator alone.
     */
    public static String appendFileSeparator(String path){
        if(path==null)
        {
            return File.separator;
        }
        if(!path.endsWith(File.separator))
        {
            return path+File.separator;
        }else
        {
            return path;
        }
    }
    /**
     * Reads connection settings from DBPARAMS_CONF, stores a new RelationalAPI in NmsUtil.relapi
     * with the configured transactional and non-transactional connection counts, and sets dbType.
     * On an exception the trace is printed and dbType keeps its earlier value.
     */
    public static void initRelationalAPI(){
        try {
            com.adventnet.opm.util.DBParamsParser parser = com.adventnet.opm.util.DBParamsParser.getInstance(new java.io.File(com.adventnet.nms.util.FileConstants.DBPARAMS_CONF));
            if (parser != null){
                String url = parser.getURL();
                String driverName = parser.getDriverName();
                String userName   = parser.getUserName();
                String passWord   = parser.getPassword();
                NmsUtil.relapi = new RelationalAPI(url, userName, passWord, driverName, true,
                        parser.getNumberOfTransactionalConnections(),parser.getNumberOfNonTransactionalConnections(),
                        null);
                dbType = parser.getDatabaseName();
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Sorts the given array in place, newest last-modified time first, and returns that same
     * array; times 100 and 200 end up as 200 then 100, because second is compared to first.
     */
    public static File[] sortFileListByDecendingDate(File[] files) {
        Arrays.sort(files, new Comparator() {
            @Override
            public int compare(final Object first, final Object second) {
                return new Long(((File)second).lastModified()).compareTo(new Long(((File)first).lastModified()));
            }
        });
        return files;
    }
    /**
     * Sends a support file from the support folder as a multipart POST with the user's details as
     * text fields. It returns false when the name resolves outside that folder, e.g. "../conf/x";
     * otherwise it returns true once a response has been handled, whatever its status code, and
     * false when an exception reaches the outer catch.
     */
    public  static boolean UploadSIF(Properties prop)
    {

         String urlStr="https://upload.vendor.example/upload_file/";
         String subject =(String) prop.get("subject");
         String build=(String) prop.get("build");
        String customerName=(String) prop.get("customerName");
        String phone=(String) prop.get("phone");
        String userType=(String) prop.get("userType");
        String fromAddress=(String) prop.get("fromAddress");
        String userMessage=(String) prop.get("userMessage");
        String supportFile=(String) prop.get("supportFile");
        String supportFilePath= PureUtils.rootDir + File.separator + "support" + File.separator + supportFile ;
        String requestID=(String) prop.get("requestID");
        // A missing request id is sent as an empty field.
        if(requestID==null)
        {
            requestID="";
        }
        boolean flag=false;
        HTTPResponse rsp = null;
        try
        {

            long starttime=System.currentTimeMillis();
            String toAddress = "support-team@vendor.example";
            // The recipient is chosen by edition flags; the MSP check comes last, so it wins when
            // both apply.
            if (NmsUtil.isNetFlow || NmsUtil.isNetFlowDE) {
                toAddress = "flow-support@vendor.example";
            }
            if (NmsUtil.isMSPEdition) {
                toAddress = "msp-support@vendor.example";
            }
            File file = new File(supportFilePath);
            File supportDir = new File(PureUtils.rootDir + File.separator + "support");
            // Compares canonical paths, so ".." parts and links are resolved before the check; the
            // added separator keeps a sibling folder whose name merely starts with "support" from
            // passing.
            if (!file.getCanonicalPath().startsWith(supportDir.getCanonicalPath() + File.separator)) {
                return false;
            }
            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(urlStr);
            MultipartEntityBuilder builder=MultipartEntityBuilder.create();
            builder.addPart("uploadfile", new FileBody(file));
            builder.addTextBody("toAddress", toAddress);
            builder.addTextBody("todo", "upload");
            builder.addTextBody("fromAddress",fromAddress);
            builder.addTextBody("reason",userMessage);
            builder.addTextBody("subject",subject );
            builder.addTextBody("name", customerName);
            builder.addTextBody("phone", phone);
            builder.addTextBody("user", userType);
            builder.addTextBody("build",build);
            builder.addTextBody("requestID",requestID);
            HttpEntity entity=builder.build();
            httppost.setEntity(entity);
            HttpResponse response = null;
            try
            {
                response = httpclient.execute(httppost);
            }catch(Exception e)
            {
                e.printStackTrace();
            }
            HttpEntity r_entity = response.getEntity();

            String responseString = null;
            // The body is read into a string only for status 200; other codes still reach flag =
            // true.
            int statusCode = response.getStatusLine().getStatusCode();
            if (statusCode == 200) {
                responseString = EntityUtils.toString(r_entity);
            }
            long endtime=System.currentTimeMillis();
            long restime=endtime-starttime;
            flag=true;



        }catch(Exception e)
        {
            e.printStackTrace();;
        }

        return flag;
    }
    /**
     * Reads the stream line by line on a new thread and logs each line until end of stream, then
     * closes the reader; a null stream returns at once. The caller does not wait for the reading
     * to finish.
     */
    public static void printProcess(final InputStream inpStr)
    {
        if(inpStr == null)
        {
            return;
        }
        new Thread(){
            public void run()
            {
                BufferedReader br = null;
                String line=null;
                try{
                    br = new BufferedReader(new InputStreamReader(inpStr));
                    while((line=br.readLine())!=null)
                        OpManagerLogger.printLog(1,line);
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
                finally
                {
                    try {
                        if (br != null) {
                            br.close();
                        }
                    }
                    catch(Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        }.start();
    }

}
