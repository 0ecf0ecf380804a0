/*
 * Static entry points for a migration run, all working through the SWMigrationUtil singleton. A
 * caller connects with the database properties, migrates the global, node and interface modules,
 * reads status and summary details, and finally closes connections and resets status. Each migrate
 * method logs a failure and returns false instead of throwing.
 */
package com.calvodex.opmanager.server.sw;

import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;

public class SWMigration {

    /**
     * Properties and logger are set only when all five database settings are present, yet
     * makeDBConnections is called in either case.
     */
    public static void connectSWDatabase(Properties swProps) throws Exception {

        String configStatus = validateParams(swProps);
        if (configStatus == null) {
            intialize(swProps);
        }
        SWMigrationUtil.getInstance().makeDBConnections();
    }

    /**
     * Connections are closed before the status is reset.
     */
    public static void finishSWMigration() throws Exception {
        SWMigrationUtil.getInstance().closeDataBaseConnections();
        SWConstants.resetStatus();
    }

    public static Map getDefaultSWMigrationStatus(){
        return SWConstants.getDefaultValues();
    }
    
    public static Map getSWMigrationStatus(String moduleType) {
        return SWConstants.getStatusMap(moduleType);
    }

    public static boolean migrateGlobalData() {
        try {
            // The module is passed by its enum constant name, here GLOBAL.
            SWMigrationUtil.getInstance().startDataMigration(SWConstants.Modules.GLOBAL.name());
            return true;
        } catch (Exception ex) {
             SWMigrationUtil.logger.log(Level.SEVERE, "Error while migrating Global data : ", ex);
            return false;
        }
    }
    
     public static boolean migrateNodeData() {
        try {
            SWMigrationUtil.getInstance().startDataMigration(SWConstants.Modules.NODE.name());
            return true;
        } catch (Exception ex) {
             SWMigrationUtil.logger.log(Level.SEVERE, "Error while migrating Node data : ", ex);
            return false;
        }
    }

     public static boolean migrateIntfData() {
        try {
            SWMigrationUtil.getInstance().startDataMigration(SWConstants.Modules.INTF.name());
            return true;
        } catch (Exception ex) {
             SWMigrationUtil.logger.log(Level.SEVERE, "Error while migrating Interface data : ", ex);
            return false;
        }
    }
     
    /**
     * Returns null when dbServerName, dbPassword, dbUserName, dbName and dbPort are all set; if
     * any one is missing it returns the non-null marker "usage".
     */
    private static String validateParams(Properties swProps) {

        String dbServerName = swProps.getProperty("dbServerName");
        String dbPassword = swProps.getProperty("dbPassword");
        String dbUserName = swProps.getProperty("dbUserName");
        String dbName = swProps.getProperty("dbName");
        String dbPort = swProps.getProperty("dbPort");

        if (dbServerName != null && dbPassword != null && dbUserName != null && dbName != null && dbPort != null) {
            return null;
        }

        

        return "usage";
    }

    /**
     * Stores the properties on the shared util instance before loading its logger.
     */
    private static void intialize(Properties swProps) {
        SWMigrationUtil migrationUtil = SWMigrationUtil.getInstance();
        migrationUtil.setSWProps(swProps);
        migrationUtil.loadLogger();
    }

    public static Map getBasicSWDetails() {
        Map basicDetails = SWMigrationUtil.getInstance().getBasicDetails();
        return basicDetails;
    }
}
