/*
 * Initializes a fresh local database on a Windows cloud instance the first time it runs there. It
 * acts only when the environment variable opmanagerAwsInstance is "true", the OS is Windows and a
 * marker file MSPCentralAMI.conf exists under the server's conf/OpManager directory. It reads an
 * encrypted superuser password from conf/databaseusers.properties, decrypts it and passes it to
 * two batch scripts in the bin directory, run one after the other. It then deletes the marker so
 * the work is not repeated. The singleton's constructor fixes serverHome from the server.dir
 * system property, and every path is built from it.
 */
package com.adventnet.me.opmanager.server.aws;

import com.zoho.framework.utils.crypto.CryptoUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ITOMAWSInstanceHandler {

    private static final Logger LOGGER = Logger.getLogger(ITOMAWSInstanceHandler.class.getName());
    /**
     * Set once by the static block: true when os.name, lower-cased under the English locale,
     * contains "windows"; for example "Windows Server 2019" gives true and "Linux" gives false.
     */
    protected static boolean isWindows;
    private static final String OSNAME = System.getProperty("os.name").trim();
    /**
     * Assigned only in the private constructor, so it is set once getInstance has run; if
     * server.dir is unset it stays null and every built path starts with the text "null".
     */
    private static String serverHome = null;
    private static ITOMAWSInstanceHandler itomAWSUtil = null;

    static {
        if (OSNAME.toLowerCase(Locale.ENGLISH).contains("windows")) {
            isWindows = true;
        }
        else {
            isWindows = false;
        }
    }

    private ITOMAWSInstanceHandler() {
        serverHome = System.getProperty("server.dir");
    }

    /**
     * Lazy singleton guarded by the class lock, so concurrent first callers still share one
     * instance and read serverHome only once.
     */
    public static synchronized ITOMAWSInstanceHandler getInstance() {
        if (itomAWSUtil == null) {
            itomAWSUtil = new ITOMAWSInstanceHandler();
        }
        return itomAWSUtil;
    }

    public void performAWSInstanceChanges() {
        // The value must be exactly "true", case-sensitive; an absent variable or "TRUE" skips all
        // the work.
        if (System.getenv("opmanagerAwsInstance") != null && System.getenv("opmanagerAwsInstance").equals("true")) {
            LOGGER.log(Level.INFO, "ITOMAWSInstanceHandler.performAWSInstanceChanges() :: Going to perform changes for AWS Instance case");
            File mspCentralAMIFile = new File(serverHome + File.separator + "conf" + File.separator + "OpManager" + File.separator + "MSPCentralAMI.conf");
            boolean isMspCentralAMIExist = mspCentralAMIFile.exists();
            LOGGER.log(Level.INFO, "ITOMAWSInstanceHandler.performAWSInstanceChanges() :: isWindows :: {0}, isMspCentralAMIExist :: {1}", new Object[]{isWindows, isMspCentralAMIExist});
            // On a non-Windows host the marker file is never deleted, so this check repeats on
            // every call.
            if (isWindows && isMspCentralAMIExist) {
                LOGGER.log(Level.INFO, "ITOMAWSInstanceHandler.performAWSInstanceChanges() :: Going to perform changes for MSP Central AWS Instance case");
                File pgsqlDataDir = new File(serverHome + File.separator + "pgsql" + File.separator + "data");
                boolean isPgsqlDataDirExist = pgsqlDataDir.exists();
                LOGGER.log(Level.INFO, "ITOMAWSInstanceHandler.performAWSInstanceChanges() :: isPgsqlDataDirExist :: {0}", isPgsqlDataDirExist);
                // An existing data directory is treated as an already initialized database;
                // returning here also leaves the marker in place.
                if (isPgsqlDataDirExist) {
                    LOGGER.log(Level.SEVERE, "ITOMAWSInstanceHandler.performAWSInstanceChanges() :: Cannot process on data directory exist case. Returning.");
                    return;
                }
                // A missing properties file gives empty Properties, and a missing key gives null;
                // either way the value is passed on to both scripts unchanged.
                String encryptedPass = loadFile(new File(serverHome + File.separator + "conf" + File.separator + "databaseusers.properties")).getProperty("superuser_pass_old");
                // Privileges are set before database setup; each helper catches its own
                // exceptions, so setup still runs and the marker is still deleted even if a script
                // fails.
                setDataDirPrivileges(encryptedPass);
                setupPostgresDB(encryptedPass);
                // Removing the marker is what stops later calls from rerunning the scripts; if the
                // delete fails, deleteOnExit retries at normal JVM shutdown.
                boolean isMspCentralAMIFileDel = mspCentralAMIFile.delete();
                LOGGER.log(Level.INFO, "ITOMAWSInstanceHandler.performAWSInstanceChanges() :: isMspCentralAMIFileDel :: {0}", isMspCentralAMIFileDel);
                if (!isMspCentralAMIFileDel) {
                    LOGGER.log(Level.INFO, "ITOMAWSInstanceHandler.performAWSInstanceChanges() :: Trying to delete [ {0} ] file on exit", mspCentralAMIFile.getAbsolutePath());
                    mspCentralAMIFile.deleteOnExit();
                }
            }
        }
    }

    /**
     * Runs "cmd.exe /c initPgsql.bat <password>" from the bin directory, with the password
     * decrypted by CryptoUtil using mode 2 and the named key. Any exception from decryption or
     * process start is logged here and not rethrown, so the caller carries on.
     */
    private void setDataDirPrivileges(String encryptedPass) {
        String binDir = serverHome + File.separator + "bin";
        List<String> command = new ArrayList<>();
        LOGGER.log(Level.INFO, "ITOMAWSInstanceHandler.setDataDirPrivileges() :: Going to set authenticated users privilege for data directory");
        try {
            command.add("cmd.exe");
            command.add("/c");
            command.add("initPgsql.bat");
            command.add(CryptoUtil.decrypt(encryptedPass, 2, "MLITE_ENCRYPT_DECRYPT"));
            executeCmd(command, binDir);
            LOGGER.log(Level.INFO, "ITOMAWSInstanceHandler.setDataDirPrivileges() :: Authenticated users privilege for data directory successfully");
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "ITOMAWSInstanceHandler.setDataDirPrivileges() :: Exception occured while trying to set authenticated users privilege for data directory", ex);
        }
    }

    /**
     * Runs "cmd.exe /c setupPostgresDB.bat -sU postgres -sp <password>" from the bin directory,
     * decrypting the password the same way as setDataDirPrivileges. Errors are logged and
     * swallowed.
     */
    private void setupPostgresDB(String encryptedPass) {
        String binDir = serverHome + File.separator + "bin";
        List<String> command = new ArrayList<>();
        LOGGER.log(Level.INFO, "ITOMAWSInstanceHandler.setupPostgresDB() :: Going to setup PostgreSQL database");
        try {
            command.add("cmd.exe");
            command.add("/c");
            command.add("setupPostgresDB.bat");
            command.add("-sU");
            command.add("postgres");
            command.add("-sp");
            command.add(CryptoUtil.decrypt(encryptedPass, 2, "MLITE_ENCRYPT_DECRYPT"));
            executeCmd(command, binDir);
            LOGGER.log(Level.INFO, "ITOMAWSInstanceHandler.setupPostgresDB() :: Setup PostgreSQL database successfully");
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "ITOMAWSInstanceHandler.setupPostgresDB() :: Exception occured while trying to setup PostgreSQL database ", ex);
        }
    }

    /**
     * Starts the command in execDir, logs each output line at INFO, waits for the process and
     * checks its exit code. Failures after start(), including a non-zero exit code, are printed by
     * the catch below and not rethrown. Only a failure of start() itself reaches the caller as
     * IOException.
     */
    private void executeCmd(List cmdList, String execDir) throws IOException {
        ProcessBuilder processBuilder = new ProcessBuilder(cmdList);
        // With stderr merged into stdout, the first read loop sees all script output, and the
        // error stream read later hits end-of-stream at once.
        processBuilder.redirectErrorStream(true);
        processBuilder.directory(new File(execDir));
        Process p = processBuilder.start();
        BufferedReader br = null;
        InputStreamReader isr = null;
        InputStream is = null;
        try {
            BufferedReader brr = new BufferedReader(new InputStreamReader(p.getInputStream()));
            String outLine = null;
            // readLine blocks until the script closes its output, so the loop also waits out most
            // of the run before waitFor.
            while ((outLine = brr.readLine()) != null) {
                LOGGER.log(Level.INFO, outLine);
            }
            is = p.getErrorStream();
            isr = new InputStreamReader(is);
            br = new BufferedReader(isr);
            String line;
            while ((line = br.readLine()) != null) {
                LOGGER.log(Level.INFO, line);
            }
            p.waitFor();
            if (p.exitValue() != 0) {
                throw new IOException("Problem while execution");
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // destroy runs on every path, including after a normal exit, so the process handle is
            // released.
            p.destroy();
        }
    }

    /**
     * Returns an empty Properties when the file does not exist. On a read error it logs and
     * returns whatever was loaded before the failure. The stream is closed in finally whether or
     * not loading succeeded.
     */
    private Properties loadFile(File propsFile) {
        FileInputStream fis = null;
        Properties loadedProps = new Properties();
        try {
            if (!propsFile.exists()) {
                return loadedProps;
            }
            fis = new FileInputStream(propsFile);
            loadedProps.load(fis);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "ITOMAWSInstanceHandler.loadFile() :: Exception occured while parsing {0} | Exception :: {1}", new Object[]{propsFile.getName(), e});
        } finally {
            try {
                if (fis != null) {
                    fis.close();
                }
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "ITOMAWSInstanceHandler.loadFile() :: Exception occured while parsing {0} | Exception :: {1}", new Object[]{propsFile.getName(), e});
            }
        }
        return loadedProps;
    }
}
