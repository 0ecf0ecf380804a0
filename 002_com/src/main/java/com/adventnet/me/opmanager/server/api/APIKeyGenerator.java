/*
 * Creates, stores, checks and removes API keys for users and for probes. Keys made here start as
 * lowercased random strings from ITOMSecurityUtil. User keys are encrypted with the Auth_APIKey
 * module key and kept in an ApiKey row tied to the user by ApiKeyToUserMap. Probe keys are kept as
 * given in CommunicationKeys by PROBEID and mirrored in the probeApiKeys map of UserCacheUtil.
 * Existing rows are read through the shared APIDBUtil field, and most writes go through
 * MickeyLiteUtil.getPersistence(). The update methods fetch the existing row and change it, so
 * they expect that row to exist; generateProbeAPIKey checks this before choosing between adding
 * and regenerating.
 */
package com.adventnet.me.opmanager.server.api;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.me.itom.framework.ITOMSecurityUtil;
import com.adventnet.me.opmanager.server.util.MickeyLiteUtil;
import com.adventnet.me.opmanager.server.util.UserCacheUtil;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

public class APIKeyGenerator {
    APIDBUtil util = new APIDBUtil();

    /**
     * Returns the probe's current key on either path, and on success both paths leave the cache
     * entry equal to the stored key.
     */
    public String generateProbeAPIKey(String regionId) throws Exception {
        String apiKey = null;
        if (isProbeAPIKeyExists(regionId)) {
            apiKey = regenerateProbeAPIKey(regionId);
        } else {
            apiKey = getSecureRandomKey();
            addProbeAPIKey(regionId, apiKey);
            UserCacheUtil.getInstance().probeApiKeys.put(regionId, apiKey);
        }
        return apiKey;
    }

    public String generateAPIKey(Long userId, Long expiresOn) throws Exception {

        // Each user holds one key: a second request throws a localized OpManagerAPIException,
        // while regenerateAPIKey replaces a key instead.
        if (isAPIKeyExists(userId)) {
            throw new OpManagerAPIException(NmsUtil.GetString("webclient.api.admin.keyalreadygenerated"));
        }

        String apiKey = getSecureRandomKey();

        addAPIKey(userId, apiKey, expiresOn);
        return apiKey;
    }

    /**
     * Only makes a fresh random key; nothing is stored, cached or encrypted.
     */
    public String generateAPIKeyForNFADE(Long userId, Long expiresOn) throws Exception {

        String apiKey = getSecureRandomKey();
        return apiKey;
    }

    /**
     * An existing key is stored encrypted, so it is decrypted before it is returned; a new key is
     * returned as generated.
     */
    public String checkAndGenerateApiKey(Long userID, Long expiresOn) throws Exception {
        String apiKey;
        DataObject dataObj = util.getAPIKeyDO(userID);
        if (dataObj.isEmpty()) {
            return generateAPIKey(userID, expiresOn);
        }
        apiKey = dataObj.getFirstValue("ApiKey", "APIKEY").toString();
        return decryptAPIKey(apiKey);
    }

    /**
     * Splits a comma-separated list and gives each name its own key, returning only the last one.
     * For "p1,p2", both probes get new keys and the key for p2 is returned. Names are used exactly
     * as split.
     */
    public String regenerateProbeAPIKey(String probeNames) throws Exception {
        String apiKey = null;
        String[] probeArray = probeNames.split(",");
        for (String probeName : probeArray) {
            apiKey = getSecureRandomKey();
            UserCacheUtil.getInstance().probeApiKeys.put(probeName, apiKey);
            updateProbeAPIKey(probeName, apiKey);
        }
        return apiKey;
    }

    /**
     * Overwrites the key, expiry and creation time on the user's existing ApiKey row, so the user
     * mapping stays as it was.
     */
    public String regenerateAPIKey(Long userId, Long expiresOn) throws Exception {
        String apiKey = getSecureRandomKey();
        updateAPIKey(userId, apiKey, expiresOn);
        return apiKey;
    }

    public void addProbeAPIKey(String regionId, String apiKey) throws DataAccessException {
        DataObject dataObj = new WritableDataObject();
        // Probe keys are stored as given, without the encryption used for user keys.
        Row apiKeyRow = new Row("CommunicationKeys");
        apiKeyRow.set("APIKEY", apiKey);
        apiKeyRow.set("PROBEID", regionId);
        dataObj.addRow(apiKeyRow);

        MickeyLiteUtil.getPersistence().add(dataObj);
    }

    public void addAPIKey(Long userId, String apiKey, Long expiresOn) throws DataAccessException {
        DataObject dataObj = new WritableDataObject();

        Row apiKeyRow = new Row("ApiKey");
        // encryptAPIKey returns an empty string instead of throwing when no module key exists or
        // when encryption fails.
        apiKeyRow.set("APIKEY", encryptAPIKey(apiKey));
        apiKeyRow.set("EXPIRESON", expiresOn);
        apiKeyRow.set("CREATIONTIME", System.currentTimeMillis());
        dataObj.addRow(apiKeyRow);

        Row apiKeyMapRow = new Row("ApiKeyToUserMap");
        // Copies the APIKEYID held by the ApiKey row so that the mapping refers to it; both rows
        // go into one DataObject and are added together.
        apiKeyMapRow.set("APIKEYID", apiKeyRow.get("APIKEYID"));
        apiKeyMapRow.set("USERID", userId);
        dataObj.addRow(apiKeyMapRow);

        MickeyLiteUtil.getPersistence().add(dataObj);
    }

    /**
     * Removes only the ApiKey row and returns true whether or not the user had a key.
     */
    public boolean deleteAPIKey(Long userId) throws DataAccessException {
        DataObject dataObj = util.getAPIKeyDO(userId);
        if (!dataObj.isEmpty()) {
            dataObj.deleteRow(dataObj.getRow("ApiKey"));
            DataAccess.update(dataObj);
        }
        return true;
    }

    public boolean isProbeAPIKeyExists(String regionId) throws DataAccessException {
        return !util.getProbeAPIKeyDO(regionId).isEmpty();
    }

    public boolean isAPIKeyExists(Long userId) throws DataAccessException {
        return !util.getAPIKeyDO(userId).isEmpty();
    }

    /**
     * Joins ApiKey to ApiKeyToUserMap on APIKEYID and filters the APIKEY column by the given
     * value; any row returned makes the key valid.
     */
    public boolean isAPIKeyValid(String apiKey) throws DataAccessException {
        SelectQuery sq = new SelectQueryImpl(new Table("ApiKey"));
        sq.addSelectColumn(new Column("ApiKey", "*"));
        sq.addSelectColumn(new Column("ApiKeyToUserMap", "*"));
        sq.addJoin(new Join("ApiKey", "ApiKeyToUserMap", new String[] { "APIKEYID" }, new String[] { "APIKEYID" }, 2));
        sq.setCriteria(new Criteria(new Column("ApiKey", "APIKEY"), apiKey, 0));
        DataObject dobj = DataAccess.get(sq);
        return !dobj.isEmpty();
    }

    public void updateProbeAPIKey(String regionId, String apiKey) throws DataAccessException {
        DataObject dataObj = util.getProbeAPIKeyDO(regionId);
        Row apiKeyRow = dataObj.getRow("CommunicationKeys");
        apiKeyRow.set("APIKEY", apiKey);
        dataObj.updateRow(apiKeyRow);
        DataObject dObj = (DataObject) dataObj.clone();
        MickeyLiteUtil.getPersistence().update(dataObj);
    }

    public void updateAPIKey(Long userId, String apiKey, Long expiresOn) throws DataAccessException {
        DataObject dataObj = util.getAPIKeyDO(userId);
        Row apiKeyRow = dataObj.getRow("ApiKey");
        apiKeyRow.set("APIKEY", encryptAPIKey(apiKey));
        apiKeyRow.set("EXPIRESON", expiresOn);
        apiKeyRow.set("CREATIONTIME", System.currentTimeMillis());
        dataObj.updateRow(apiKeyRow);
        MickeyLiteUtil.getPersistence().update(dataObj);
    }

    private String getSecureRandomKey() {
        return ITOMSecurityUtil.getInstance().getSecureRandomKey().toLowerCase();
    }

    private String getEARKeyForAPIKey() throws Exception {
        return ITOMSecurityUtil.getInstance().getModuleSpecificEARKey("Auth_APIKey");
    }

    /**
     * Returns an empty string instead of throwing when no module key exists or when decryption
     * fails. It uses the same Auth_APIKey key as encryptAPIKey.
     */
    public String decryptAPIKey(String apiKey) {
        try {
            String decryptKey = getEARKeyForAPIKey();
            if (decryptKey == null) {
                return "";
            }
            return ITOMSecurityUtil.getInstance().decryptWithKey(decryptKey, apiKey);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return "";
    }

    public String encryptAPIKey(String apiKey) {
        try {
            String encryptKey = getEARKeyForAPIKey();
            if (encryptKey == null) {
                return "";
            }
            return ITOMSecurityUtil.getInstance().encryptWithKey(encryptKey, apiKey);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return "";
    }
}
