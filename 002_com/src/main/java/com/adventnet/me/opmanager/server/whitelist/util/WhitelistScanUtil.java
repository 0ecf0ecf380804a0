/*
 * Scans the server directory tree for files whose extension is tracked, checks them against
 * whitelists using SHA-256 checksums, and reports what it finds. Call updateVariables before each
 * scan: it loads the extension and file maps from WhitelistDao, reads the server.dir system
 * property as the scan root, and resets the static result lists. scanForBlackListFiles calls the
 * recursive scanDirectory, which sorts files into tampered (default-listed with a changed
 * checksum) or blacklisted (not excluded, and either unlisted or custom-listed with a changed
 * checksum). It then passes both lists to BlacklistedFiles and pushes an alert code to every web
 * socket session.
 */
package com.adventnet.me.opmanager.server.whitelist.util;

import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.me.opmanager.server.whitelist.constants.WhitelistConstants;
import com.adventnet.me.opmanager.server.whitelist.dao.WhitelistDao;
import com.adventnet.me.opmanager.server.whitelist.model.FileIntegrityDetailsModel;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.calvodex.server.pns.PNSProvider;

import java.io.File;
import java.io.FileInputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.websocket.Session;

import org.json.JSONObject;

public class WhitelistScanUtil {

    private static WhitelistScanUtil handle = null;

    /**
     * Creates the shared instance on the first call and returns the same one afterwards.
     */
    public static WhitelistScanUtil getInstance() {
        if (handle == null) {
            synchronized (WhitelistScanUtil.class) {
                handle = new WhitelistScanUtil();
            }
        }
        return handle;
    }

    /**
     * Keyed by extension including its leading dot, such as ".jar", because scanDirectory looks up
     * substring(extIndex).
     */
    private Map<String, String> extensions = new HashMap<>();
    /**
     * Default, custom and excluded maps are keyed by path relative to the scan root, starting with
     * the separator, such as "/conf/a.xml". The default and custom maps hold the expected checksum
     * as the value.
     */
    private Map<String, String> defaultFiles = new HashMap<>();
    private Map<String, String> customFiles = new HashMap<>();
    private Map<String, String> excludedFiles = new HashMap<>();
    /**
     * Static result lists that scanDirectory appends to. They are replaced only by
     * updateVariables, so a scan without that call adds to the previous results.
     */
    private static List<FileIntegrityDetailsModel> blackListedFiles = new ArrayList<>();
    private static List<FileIntegrityDetailsModel> tamperedFiles = new ArrayList<>();
    /**
     * Scan root. It is null until updateVariables runs, and scanDirectory needs it set because it
     * calls startsWith with it.
     */
    private static String baseDirectory = null;

    /**
     * Replaces all four maps and both result lists, so the new lists are the ones handed to
     * BlacklistedFiles by the next scan.
     */
    public void updateVariables() throws Exception {
        extensions = WhitelistDao.getInstance().getWhitelistedExtensionsMap();
        defaultFiles = WhitelistDao.getInstance().getDefaultWhitelistedFilesMap();
        customFiles = WhitelistDao.getInstance().getCustomFilesMap("Whitelisted");
        excludedFiles = WhitelistDao.getInstance().getCustomFilesMap("Excluded");
        baseDirectory = System.getProperty("server.dir");
        blackListedFiles = new ArrayList<>();
        tamperedFiles = new ArrayList<>();
    }

    /**
     * When isScanNow is true, no event is raised and code 2600 is sent whatever was found. A null
     * isScanNow fails on unboxing, and that error is logged and rethrown like any other.
     */
    public void scanForBlackListFiles(Boolean isScanNow) throws Exception {
        try {
            scanDirectory(baseDirectory);
            BlacklistedFiles.getInstance().addBlackList(blackListedFiles);
            BlacklistedFiles.getInstance().addTamperedFilesList(tamperedFiles);
            // The scan time is recorded before any event or push, so it is set even if a later
            // step throws.
            BlacklistedFiles.setLastScanTime(System.currentTimeMillis());
            if(!isScanNow) {
                JSONObject object = new JSONObject();
                JSONObject innerJson = new JSONObject();

                if(blackListedFiles.size() > 0) {
                    OpManagerServerUtil.generateEvent("System", OpManagerUtil.getInstance().getCriticalSeverity(), "localhost_FILEINTEGRITY_BLACKLISTED",  "Security settings",NmsUtil.GetString("webclient.security.fileintegrity")+" : "+NmsUtil.GetString("webclient.security.fileintegrity.blacklistedfound"), "FILEINTEGRITY_EXTERNALFILES", "System", "FileIntegrityEvents");
                }

                if(tamperedFiles.size() > 0) {
                    OpManagerServerUtil.generateEvent("System", OpManagerUtil.getInstance().getCriticalSeverity(), "localhost_FILEINTEGRITY_TAMPERED",  "Security settings",NmsUtil.GetString("webclient.security.fileintegrity")+" : "+NmsUtil.GetString("webclient.security.fileintegrity.tamperedfound"), "FILEINTEGRITY_PRODUCTFILES", "System", "FileIntegrityEvents");
                }

                // Both kinds found gives 2500, only blacklisted gives 2501, only tampered gives
                // 2502, and none gives 0.
                if(tamperedFiles.size() > 0 && blackListedFiles.size() > 0) {
                    innerJson.put("code", 2500);
                }
                else if (blackListedFiles.size() > 0) {
                    innerJson.put("code", 2501);
                }
                else if (tamperedFiles.size() > 0) {
                    innerJson.put("code", 2502);
                }
                else {
                    innerJson.put("code", 0);
                }

                // Code 0 sends nothing, so clients hear only about findings.
                if(innerJson.getInt("code") != 0) {
                    object.put("whiteListAlert", innerJson);

                    // Each open session receives the same payload, for example
                    // {"whiteListAlert":{"code":2501}}.
                    for (Object sessionObject : PNSProvider.getAllSessions().values()) {
                        Session webSocketSession = (Session) sessionObject;
                        PNSProvider.sendToSession(webSocketSession, object.toString());
                    }
                }
            }

            else {
                JSONObject object = new JSONObject();
                JSONObject innerJson = new JSONObject();
                innerJson.put("code", 2600);
                object.put("whiteListAlert", innerJson);

                for (Object sessionObject : PNSProvider.getAllSessions().values()) {
                    Session webSocketSession = (Session) sessionObject;
                    PNSProvider.sendToSession(webSocketSession, object.toString());
                }
            }

        } catch (Exception e) {
            OpManagerLogger.printErr(1, "Exception in File Integrity Scanning.", e);
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Recursive calls pass dir plus a child name, so they always pass this prefix check. Any other
     * directory is logged and rejected with an exception.
     */
    public void scanDirectory(String dir) throws Exception {
        if(dir.startsWith(baseDirectory)) {
            File directory = new File(dir);
            String[] childEntries = directory.list();

            if (childEntries.length > 0) {
                for (int iter = 0; iter < childEntries.length; iter++) {
                    // Entries are matched against FILES_TO_EXCLUDE by relative path, so a listed
                    // directory is skipped together with everything under it. With root /srv and
                    // dir /srv/conf, child a.xml is checked as "/conf/a.xml".
                    if (WhitelistConstants.FILES_TO_EXCLUDE.contains(new File(dir.substring((baseDirectory.length())).trim() + File.separator + childEntries[iter]).toString())) {
                        OpManagerLogger.printLog(1,"FILE INTEGRITY :: |" + new File(dir.substring((baseDirectory.length())).trim() + File.separator + childEntries[iter]) + "| EXCLUDED FROM SCANNING BY DEFAULT");
                        continue;
                    }
                    String childEntry = childEntries[iter];
                    // For "app.jar" the index is 3 and the extension looked up is ".jar". Names
                    // without a dot give -1 and are never checked.
                    int extIndex = childEntry.lastIndexOf('.');
                    File childType = new File(dir + File.separator + childEntry);
                    // Directories are tested before extensions, so a directory whose name contains
                    // a dot is still descended into.
                    if (childType.isDirectory()) {
                        scanDirectory(dir + File.separator + childEntry);
                    } else if (extIndex != -1 && extensions.containsKey(childEntry.substring(extIndex))) {
                        String fullFileName = new File(dir.substring((baseDirectory.length())) + File.separator + childEntry).toString();
                        // Default-listed files are checked before the exclusion map, so excluding
                        // a default file does not stop tamper detection on it.
                        if(defaultFiles.containsKey(fullFileName)) {
                            String currentChecksum = getFileChecksum(fullFileName);

                            if (!defaultFiles.get(fullFileName).equals(currentChecksum)) {
                                String filePath = "";

                                // A file directly under the root has parent "/", which is stored
                                // as an empty path. For "/conf/a.xml" the path is "/conf".
                                if (!new File(fullFileName).getParent().toString().equalsIgnoreCase(File.separator)) {
                                    filePath = new File(fullFileName).getParent();
                                }

                                // Tampered entries carry both the current and the expected
                                // checksum, while blacklisted entries carry only the current one.
                                FileIntegrityDetailsModel tamperedObj = new FileIntegrityDetailsModel(new File(fullFileName).getName(), filePath, currentChecksum, defaultFiles.get(fullFileName));
                                tamperedFiles.add(tamperedObj);
                            }

                        }

                        else if (!excludedFiles.containsKey(fullFileName)) {

                            // A custom-listed file is reported only when its checksum no longer
                            // matches the stored one.
                            if(customFiles.containsKey(fullFileName)) {
                                String currentChecksum = getFileChecksum(fullFileName);

                                if (!customFiles.get(fullFileName).equals(currentChecksum)) {
                                    String filePath = "";

                                    if (!new File(fullFileName).getParent().toString().equalsIgnoreCase(File.separator)) {
                                        filePath = new File(fullFileName).getParent();
                                    }

                                    FileIntegrityDetailsModel blackListedObj = new FileIntegrityDetailsModel(new File(fullFileName).getName(), filePath, currentChecksum);
                                    blackListedFiles.add(blackListedObj);
                                }

                            }

                            else {
                                // A tracked-extension file that is on neither list nor excluded is
                                // always reported as blacklisted.
                                String filePath = "";

                                if (!new File(fullFileName).getParent().toString().equalsIgnoreCase(File.separator)) {
                                    filePath = new File(fullFileName).getParent();
                                }

                                FileIntegrityDetailsModel blackListedObj = new FileIntegrityDetailsModel(new File(fullFileName).getName(), filePath, getFileChecksum(fullFileName));
                                blackListedFiles.add(blackListedObj);
                            }
                        }
                    }
                }
            }
        }
        else {
            OpManagerLogger.printLog(1, "FILE INTEGRITY :: Other Directory Received instead of OpManager Server Directory!!!");
            throw new Exception("FILE INTEGRITY :: Invalid Directory Received in Scanning");
        }
    }


    /**
     * Reads server.dir again rather than baseDirectory and appends the relative name. Because that
     * name starts with a separator, the join doubles it, which java.io.File collapses.
     */
    public String getFileChecksum(String fileName) throws Exception {
        String baseDir = System.getProperty("server.dir");
        FileInputStream fis = null;
        StringBuilder checkSum = new StringBuilder();

        try {
            MessageDigest md5Digest = MessageDigest.getInstance("SHA-256");
            File inputFile = new File(baseDir+File.separator+fileName);
            // A missing file returns an empty string. A deleted default-listed file therefore
            // differs from its stored checksum and is reported as tampered with an empty current
            // checksum.
            if(inputFile.exists()){
                fis = new FileInputStream(inputFile);

                byte[] byteArray = new byte[1024];

                int bytesCount = 0;

                // Only the bytesCount bytes from each read are hashed, so a short final chunk adds
                // no stale bytes from the previous read.
                while ((bytesCount = fis.read(byteArray)) != -1) {
                    md5Digest.update(byteArray, 0, bytesCount);
                };
                byte[] bytes = md5Digest.digest();

                // two lowercase hex digits per byte
                for (int i = 0; i < bytes.length; i++) {
                    // Adding 0x100 forces three hex digits, so dropping the first keeps the
                    // leading zero. Byte 10 gives "10a" and then "0a", and byte -1 gives "1ff" and
                    // then "ff". A 32-byte digest yields 64 characters.
                    checkSum.append( Integer.toString(( bytes[i] & 0xff ) + 0x100, 16).substring( 1 ) );
                }
            }
        }
        catch (Exception e) {
            OpManagerLogger.printErr(1, "Exception in getFileChecksum() whitelist Checksum Util " + e.getMessage(), e);
            e.printStackTrace();
            throw e;
        } finally {
            try {
                if (fis != null) {
                    fis.close();
                }
            }
            catch (Exception e) {}
        }
        return checkSum.toString();
    }

    /**
     * Empties the four maps but not the result lists or the root. With no extensions loaded, a
     * scan reports nothing until updateVariables runs again.
     */
    public void clearVariables(){
        extensions.clear();
        defaultFiles.clear();
        customFiles.clear();
        excludedFiles.clear();
    }

}
