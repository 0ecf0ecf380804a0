/*
 * Fixed paths of the smart update process, all built from the server root with the platform
 * separator, with its logs nested under logs/smartupdate. For example, root /opm gives
 * /opm/logs/smartupdate/updstatus.txt on Unix.
 */
package com.me.opmanager.itomee.fw.sum;

import java.io.File;

import com.adventnet.nms.util.PureUtils;

/**
 * Folders and files of the smart update (service pack) process, under the server root.
 */
public class SUMConstants {

    public static final String rootDir = PureUtils.rootDir;
    public static final String BIN_DIR = rootDir + File.separator + "bin";
    public static final String LOGS_DIR = rootDir + File.separator + "logs";
    public static final String SMT_UPD_LOGS_DIR = LOGS_DIR + File.separator + "smartupdate";
    public static final String UPD_STATUS_LOG = SMT_UPD_LOGS_DIR + File.separator + "updstatus.txt";
    public static final String UPD_LOGGER = SMT_UPD_LOGS_DIR + File.separator + "updmgr.txt";
    public static final String SUM_DIR = rootDir + File.separator + "Patch" + File.separator + "sum";
    public static final String UPGRADE_HTML = rootDir + File.separator + "conf" + File.separator + "smartupdate" + File.separator + "upgrade.html";
    /**
     * Points at the java launcher of the JVM running this code, taken from java.home, not from any
     * environment variable.
     */
    public static final String JAVA_HOME = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
}
