/*
 * Runs at server startup to set this server's role and batch start id, and on a probe's fresh
 * start to pull data from central. callMain first calls setServerRoleAndStartID, which reads the
 * configured role class and the database. Only when the role is probe (2) and the start is fresh
 * does it go on to fill the custom-field dictionaries, run the download listeners and populate the
 * probe conf-file list. Private helpers load conf files into the database, queue data into
 * per-probe communication buffers and register table definitions for dynamic archive tables. The
 * initialized flag records whether callMain finished without an exception.
 */
package com.adventnet.me.opmanager.server;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.me.itom.framework.usermgmnt.DownloadUserMgmntDOAtStartup;
import com.adventnet.me.opmanager.server.dynamictables.DynamicTableHandler;
import com.adventnet.me.opmanager.server.util.CustomFieldUpdation;
import com.adventnet.me.opmanager.tools.confchanges.DBConnection;
import com.adventnet.mfw.ConfPopulator;
import com.adventnet.ncm.ncmee.NCMEEUtil;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.RunProcessInterface;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.persistence.xml.Xml2DoConverter;
import com.me.opmanager.extranet.remote.communication.fw.DataObjectBuffer;
import com.me.opmanager.extranet.remote.communication.fw.noc.DownloadDOAtStartUp;
import com.me.opmanager.itomee.ncm.noc.NCMEEStartupDownloadListener;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

public class MickeyInit implements RunProcessInterface{

    /**
     * Set only at the end of callMain, so an exception escaping any startup step (bad args, null
     * connection, failed download) leaves isInitialized returning false.
     */
    private boolean initialized;

    @Override
    public void callMain(String args[]) {
        try {
            // args needs at least five entries: conf directory, conf URL, batch start id,
            // fresh-start flag and isPPM. Fewer entries throw ArrayIndexOutOfBoundsException,
            // which the outer catch only prints.
            String confFileDir = args[0];
            String confUrl = args[1];
            String batch_startID = args[2];
            boolean isFreshStart = Boolean.parseBoolean(args[3]);

            boolean isPPM = Boolean.parseBoolean(args[4]);
            // The role has to be set before the probe check on the next line reads it; the start
            // id returned from the database replaces the argument value.
            batch_startID = setServerRoleAndStartID(batch_startID,isPPM);

            if(NmsUtil.getServerRole()==2){//only on probe
                // All downloads and conf population happen only when a probe starts fresh; in
                // every other case callMain only sets the role and the start id.
                if(isFreshStart){
                    CustomFieldUpdation.getInstance().populateDatadictXml("CustomFieldsForDevices");
                    CustomFieldUpdation.getInstance().populateDatadictXml("CustomFieldsForInterfaces");
                    DownloadDOAtStartUp.getInstance().populateDOFromCS();
                    Properties startupProperties = new Properties();
                    // startup.properties is created empty when it is missing, so the load below
                    // always has a file to read. An empty file leaves centralBaseBuild at -1.
                    File file = new File(FileConstants.NCM_CONF_DIR+File.separator+"startup.properties");
                    if(!file.exists()){
                        file.createNewFile();
                    }
                    // -1 stands for an unknown central build. A missing key becomes the string
                    // "null" through String.valueOf and fails to parse, and that error is
                    // swallowed, so the value stays -1.
                    Integer centralBaseBuild = -1;
                    try{
                        startupProperties.load(new FileInputStream(file));
                        if(!(startupProperties.isEmpty())){
                        String baseBuild = String.valueOf(startupProperties.get("CENTRAL_BASE_BUILD"));
                        centralBaseBuild = Integer.parseInt(baseBuild);
                        }
                    }catch(Exception ex){
                    }

                    if(NCMEEUtil.getInstance().isEnterpriseEdition() ){
                        //Download User Mgmnt changes at EE startup
                        DownloadUserMgmntDOAtStartup.getInstance().populateDOFromCS();
                    }

                    // With centralBaseBuild at -1 this download runs only on the enterprise
                    // edition; otherwise the central build must be at least 125311. Both cases
                    // also need a valid installation.
                    if(NCMEEUtil.getInstance().isValidInstallation() && (centralBaseBuild >= 125311 || NCMEEUtil.getInstance().isEnterpriseEdition())) {
                        NCMEEStartupDownloadListener.getInstance().populateDOFromCS();
                    }
                    // Checked independently of the enterprise branch above, so the same
                    // user-management download also runs for MSP editions.
                    if(NmsUtil.isMSPEdition){
                        DownloadUserMgmntDOAtStartup.getInstance().populateDOFromCS();
                    }

                    // The conf directory passed in args is replaced by the canonical path under
                    // the server.dir system property before the probe conf list is populated.
                    confFileDir = new File(System.getProperty("server.dir") + "/conf/OpManager").getCanonicalPath();
                    ConfPopulator.populate(confFileDir, "conf-files-probe.xml", "OpManager");
                }
            }

            initialized = true;
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Role 2 (probe) or 1 (central) is set from the serverRole class name in the interfaces list;
     * any other name leaves the role unchanged. The start id is then resolved. A stored
     * BatchStartID row wins. If there is none, a probe copies STARTID from RegionalServerInfo, or
     * keeps the argument if that table is empty, and central uses 0. Either value is inserted so
     * that later starts read it back. Example: argument "5", both tables empty, probe: 5 is
     * inserted and "5" returned.
     */
    private String setServerRoleAndStartID(String batch_startID,boolean isPPM) throws Exception {
        long id = Long.parseLong(batch_startID);
        boolean isProbe = false;
        ResultSet rs = null;
        Properties p = NmsUtil.loadInterfacesList();
        String serverRoleImpl = p.getProperty("serverRole", "");
        if (serverRoleImpl.equals("com.me.opmanager.extranet.remote.operations.probe.InitializeProbe")) {
            isProbe = true;
            NmsUtil.setServerRole(2);
        } else if (serverRoleImpl.equals("com.me.opmanager.extranet.remote.operations.server.noc.InitializeCentral")) {
            NmsUtil.setServerRole(1);
        }
        // A null connection throws to callMain. SQL errors inside the try are only printed, so the
        // id held at the moment of failure is still returned.
        Connection conn = DBConnection.getInstance().getDatabaseConnection();
        if (conn == null)
        {
            throw new Exception("DBConnection in MickeyInit is null");
        }
        Statement stmt = null;
        try{
            stmt = conn.createStatement();
            rs = stmt.executeQuery("Select STARTID from BatchStartID");
            if (rs.next()) {
                id = rs.getLong(1);
            } else {
                if (isProbe) {
                    rs = stmt.executeQuery("Select STARTID from RegionalServerInfo");
                    id = (rs.next()) ? rs.getLong(1) : id;
                    stmt.executeUpdate("Insert into BatchStartID values (" + id + ")");
                } else {
                    id = 0;
                    stmt.executeUpdate("Insert into BatchStartID values (0)");
                }
            }
            // The netflow id is set only after the start id is stored; both calls are skipped if a
            // query or insert fails first.
            NmsUtil.setBatch_StartID(id);
            NmsUtil.setNetflowID();
        }catch(Exception e){
            e.printStackTrace();
        }finally{
            if(rs != null){
                rs.close();
            }
            if(stmt != null){
                stmt.close();
            }
            if (conn != null)
            {
                conn.close();
            }
        }

        return String.valueOf(id);
    }

    /**
     * Reads download-do.conf one table name per line, trimming each line and skipping blank lines
     * and lines starting with #. A missing file gives an empty list; a read error keeps the names
     * read so far.
     */
    private List loadConfFileDOTransfer() {
        List<String> tableNames = new ArrayList<String>();
        String fileLoc = FileConstants.CONF_DIR+"download-do.conf";
        File file = new File(fileLoc);
        if (!file.exists()) {
            return tableNames;
        }
        try {
            BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
            String line;
            while ((line = br.readLine()) != null) {
                line = line.trim();
                if (!line.trim().equals("") && !line.startsWith("#")) {
                    tableNames.add(line);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return tableNames;
    }

    /**
     * Transforms fileName into a list of ConfFile rows and reads all stored ConfFile rows once.
     * For each listed URL not stored yet, it transforms that file, drops its UVHValues rows, adds
     * the ConfFile row itself and writes everything in one DataAccess.add. A failure on one file
     * is printed and the loop moves on to the next.
     */
    private void populateConfigurations(String fileName, boolean isPPM) {
        try {
            DataObject newConfDO = Xml2DoConverter.transform(fileName);
            SelectQuery sq = new SelectQueryImpl(new Table("ConfFile"));
            sq.addSelectColumn(new Column("ConfFile", "*"));
            DataObject oldConfDO = DataAccess.get(sq);
            Iterator newConfFiles = newConfDO.getRows("ConfFile");

            while (newConfFiles.hasNext()){
                Row newConfFileRow = (Row) newConfFiles.next();
                String newConfFileName = (String) newConfFileRow.get("URL");
                if(!isAlreadyPopulated(newConfFileName,oldConfDO)){
                    try {
                        DataObject dO = Xml2DoConverter.transform(newConfFileName);
                        dO.deleteRows("UVHValues",(Criteria )null);
                        dO.addRow(newConfFileRow);
                        DataObject doToSend = new WritableDataObject();                        
                        doToSend = DataAccess.add(dO);
                        // On central with isPPM set, the written data is forwarded only when
                        // download-do.conf lists every table it contains other than ConfFile. The
                        // ConfFile row is deleted first, so probes receive only the content
                        // tables.
                        if(NmsUtil.getServerRole() == 1 && isPPM){//if central
                           List loadFromConf = loadConfFileDOTransfer();
                           List loadFromDO = doToSend.getTableNames();
                           loadFromDO.remove("ConfFile");
                           if(loadFromConf.containsAll(loadFromDO)){
                            doToSend.deleteRow(doToSend.getRow("ConfFile"));
                            sendDataToAllProbes(doToSend);
                           }
                        }
                        
                    } catch (Exception exe) {
                        exe.printStackTrace();
                    }
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Wraps the data object with an "add" Operation property and queues it into a DataObjectBuffer
     * in each subdirectory of the communication state directory. If that directory is missing
     * nothing is sent. A failure in one subdirectory is printed and the others still receive the
     * data.
     */
    private void sendDataToAllProbes(DataObject mickeyDo) {
        try {
            com.me.opmanager.extranet.remote.communication.fw.DataObject nmsDo = new com.me.opmanager.extranet.remote.communication.fw.DataObject();
            nmsDo.setObjectData(mickeyDo);
            Properties p = new Properties();
            p.setProperty("Operation", "add");
            nmsDo.setUserProperties(p);

            File commFile = new File(FileConstants.STATE_DIR+"communication");

            if(!commFile.exists()){
                return;
            }

            DataObjectBuffer objHighPriority;
            File[] probeFolders = commFile.listFiles();

            for (File tempFile : probeFolders) {
                if(tempFile.isDirectory()){
                    try {
                        String dirName = FileConstants.STATE_DIR+"communication"+File.separator+tempFile.getName();
                        // Each buffer is opened, given the shared wrapper and closed within one
                        // iteration; the notification type is set on the wrapper before every add.
                        objHighPriority = new DataObjectBuffer(dirName, 25);
                        nmsDo.setNotificationType(318);
                        objHighPriority.add(nmsDo);
                        objHighPriority.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Compares the URL against every stored ConfFile row. A stored row with a null URL throws
     * inside the loop, and the catch then returns false, so the file is treated as new.
     */
    private boolean isAlreadyPopulated(String newConfFileName, DataObject oldConfDO) {
        try{
            Iterator oldConfFiles = oldConfDO.getRows("ConfFile");

            while (oldConfFiles.hasNext()){
                Row oldConfFileRow = (Row) oldConfFiles.next();
                String oldConfFileName = (String) oldConfFileRow.get("URL");
                if(oldConfFileName.equals(newConfFileName)){
                    return true;
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public boolean isInitialized(){
        return initialized;
    }

    public void shutDown() {
    }

    /**
     * For each MetaTable row selected by the LOOKUPTABLENAME criteria on Event and STATSDATA,
     * builds archive table names from the original ARCHIVETABLENAME value. The lookup table's
     * definition is then registered under each of those names. Errors on one row are printed and
     * the loop continues with the next.
     */
    private void handleForDynamicTables(){
        try
        {
            Criteria criteria = new Criteria(new Column("MetaTable", "LOOKUPTABLENAME"),new String[]{"Event","STATSDATA"},9);
            DataObject ifDO = DataAccess.get("MetaTable", criteria);
            Iterator <Row> iter = ifDO.getRows("MetaTable");
            while(iter.hasNext())
            {
            Row metaROW = iter.next();
            String lookUpTableName = (String)metaROW.get("LOOKUPTABLENAME");
            String suffix = (String)metaROW.getOriginalValue("ARCHIVETABLENAME");
            try
            {
                // Cases are tried in order. A suffix that already starts with the lookup name is
                // used as the whole table name. The If hourly and daily names, plain and HC,
                // register two tables: the raw table as NAMESUM_suffix, then NAMERATE as
                // NAMERATE_suffix. Other If names are upper-cased and joined with an underscore;
                // anything else is joined with no separator. Example: IfDaily with suffix 7 gives
                // IFRAW to IFDAILYSUM_7 and IFDAILYRATE to IFDAILYRATE_7.
                if(suffix.startsWith(lookUpTableName))
                {
                    updateTableDefinition(lookUpTableName,suffix);
                    continue;
                }
                else if(lookUpTableName.equals("IfHourly") || lookUpTableName.equals("IfDaily")){
                    lookUpTableName = lookUpTableName.toUpperCase();
                    updateTableDefinition("IFRAW",lookUpTableName + "SUM_" + suffix); //For ifraw Table
                    lookUpTableName = lookUpTableName + "RATE";
                }
                else if(lookUpTableName.equals("IfHCHourly") || lookUpTableName.equals("IfHCDaily")){
                    lookUpTableName = lookUpTableName.toUpperCase();
                    updateTableDefinition("IFHCRAW",lookUpTableName + "SUM_" + suffix); //For ifhcraw Table
                    lookUpTableName = lookUpTableName + "RATE";
                }
                else if(lookUpTableName.startsWith("If")){
                   lookUpTableName = lookUpTableName.toUpperCase();
                   updateTableDefinition(lookUpTableName,lookUpTableName + "_" + suffix);
                   continue;
                }else{
                        updateTableDefinition(lookUpTableName,lookUpTableName + suffix);
                        continue;
                }
                updateTableDefinition(lookUpTableName,lookUpTableName + "_" + suffix);
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }
        }
        catch(DataAccessException ex)
        {
            ex.printStackTrace();
       }
       }

    /**
     * Copies referenceTable's definition under the name actualTable and adds it to the metadata of
     * the named module. Errors are printed and not rethrown, so one failed table does not stop the
     * caller's loop.
     */
    private void updateTableDefinition(String referenceTable,String actualTable)
    {
        try{
           TableDefinition tabDef = DynamicTableHandler.getInstance().copyTableDefinition(referenceTable,actualTable);
           MetaDataUtil.addTableDefinition("OpManager",tabDef);
        }         catch(Exception e){
            e.printStackTrace();
        }
        
 
    }
}
