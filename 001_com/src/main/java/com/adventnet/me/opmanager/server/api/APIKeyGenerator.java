/*
 * Creates, stores, replaces and removes random API keys for users and communication keys for probe
 * regions. Keys come from getSecureRandomKey; user keys go to the ApiKey and ApiKeyToUserMap
 * tables and probe keys to CommunicationKeys, with lookups done through the shared APIDBUtil
 * field. Probe keys are also kept in the probeApiKeys map of UserCacheUtil, and on a server whose
 * role is 1 each probe key add or update is also sent through GetModuleListener.
 */
package com.adventnet.me.opmanager.server.api;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.me.itom.framework.ITOMSecurityUtil;
import com.adventnet.me.opmanager.server.util.GetModuleListener;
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

	
	public String generateProbeAPIKey(String regionId) throws Exception {
		
		String apiKey = null;

		// An existing region goes through regenerateProbeAPIKey, which splits on commas, so a
		// region id containing a comma is handled as several probe names.
		if (isProbeAPIKeyExists(regionId)) {
			apiKey = regenerateProbeAPIKey(regionId);
		} else {
			
			apiKey = getSecureRandomKey();
			addProbeAPIKey(regionId, apiKey);

			// The cache is filled only after the add call returns, so an insert that throws leaves
			// the cache unchanged.
			UserCacheUtil.getInstance().probeApiKeys.put(regionId, apiKey);
		}
		return apiKey;
	}
	
	public String generateAPIKey(Long userId, Long expiresOn) throws Exception {
		
		// A user may hold only one key through this path; replacing an existing key is done by
		// regenerateAPIKey.
		if (isAPIKeyExists(userId)) {
			throw new OpManagerAPIException(NmsUtil.GetString("webclient.api.admin.keyalreadygenerated"));
		} 

		String apiKey = getSecureRandomKey();
		addAPIKey(userId, apiKey,expiresOn);
		return apiKey;
	}
	
	public String generateAPIKeyForNFADE(Long userId, Long expiresOn) throws Exception {
		// Returns a fresh key only; nothing is checked, stored or cached.
		String apiKey = getSecureRandomKey();
		return apiKey;
	}
	
	public String checkAndGenerateApiKey(Long userID, Long expiresOn) throws Exception {
		DataObject dataObj= util.getAPIKeyDO(userID);
		if(dataObj.isEmpty()) {
			return generateAPIKey(userID,expiresOn);
		}
		// The existing key is returned as is; expiresOn takes effect only when a new key is
		// generated.
		return dataObj.getFirstValue("ApiKey","APIKEY").toString();
	}
	
	public String regenerateProbeAPIKey(String probeNames) throws Exception {

		String apiKey = null;
		// Each comma-separated name gets its own key, cached and then written; for p1,p2 two keys
		// are made and only the one for p2 is returned.
		for(String probeName : probeNames.split(",")) {
			apiKey = getSecureRandomKey();
			UserCacheUtil.getInstance().probeApiKeys.put(probeName, apiKey);
			updateProbeAPIKey(probeName, apiKey);
		}
		return apiKey;
	}
	
	public String regenerateAPIKey(Long userId, Long expiresOn) throws Exception {

		String apiKey = getSecureRandomKey();
		updateAPIKey(userId, apiKey, expiresOn);
		return apiKey;
	}
	
	public void addProbeAPIKey(String regionId, String apiKey) throws DataAccessException {

		DataObject dataObj = new WritableDataObject();
		Row apiKeyRow = new Row("CommunicationKeys");
		apiKeyRow.set("APIKEY", apiKey);
		apiKeyRow.set("PROBEID", regionId);
		dataObj.addRow(apiKeyRow);
		// For role 1 the new row is sent before the local add, so the send happens even if the
		// local add then fails.
		if (NmsUtil.getServerRole() == 1) {
            GetModuleListener.getInstance().sendData("add", dataObj , 356, regionId, 1);
        }
		MickeyLiteUtil.getPersistence().add(dataObj);

	}

	public void addAPIKey(Long userId, String apiKey, Long expiresOn) throws DataAccessException {

		DataObject dataObj = new WritableDataObject();
		Row apiKeyRow = new Row("ApiKey");
		apiKeyRow.set("APIKEY", apiKey);
		apiKeyRow.set("EXPIRESON", expiresOn);
		apiKeyRow.set("CREATIONTIME", System.currentTimeMillis());
		dataObj.addRow(apiKeyRow);

		Row apiKeyMapRow = new Row("ApiKeyToUserMap");
		// The map row copies APIKEYID from the ApiKey row as it stands before persistence, so both
		// rows go into one add call.
		apiKeyMapRow.set("APIKEYID", apiKeyRow.get("APIKEYID"));
		apiKeyMapRow.set("USERID", userId);
		dataObj.addRow(apiKeyMapRow);
		MickeyLiteUtil.getPersistence().add(dataObj);

	}

	public boolean deleteAPIKey(Long userId) throws DataAccessException {

		DataObject dataObj = util.getAPIKeyDO(userId);
		if (!dataObj.isEmpty()) {
			// Only the ApiKey row is marked for deletion, and the method returns true whether or
			// not a key existed.
			dataObj.deleteRow(dataObj.getRow("ApiKey"));
			DataAccess.update(dataObj);
		}
		return true;
	}
	
	public boolean isProbeAPIKeyExists(String regionId) throws DataAccessException {

		return !(util.getProbeAPIKeyDO(regionId)).isEmpty();
	}
	

	public boolean isAPIKeyExists(Long userId) throws DataAccessException {

		return !(util.getAPIKeyDO(userId)).isEmpty();
	}

	public boolean isAPIKeyValid(String apiKey) throws DataAccessException {

		SelectQuery sq = new SelectQueryImpl(new Table("ApiKey"));
		sq.addSelectColumn(new Column("ApiKey", "*"));
		sq.addSelectColumn(new Column("ApiKeyToUserMap", "*"));

		// join type 2: inner join
		sq.addJoin(new Join("ApiKey", "ApiKeyToUserMap", new String[] { "APIKEYID" },
									new String[] { "APIKEYID" }, 2));
		// comparator 0: equal
		sq.setCriteria(new Criteria(new Column("ApiKey", "APIKEY"), apiKey,
									0));

		// True when at least one row has this exact APIKEY and a user mapping; the inner join
		// drops keys that have no mapping row.
		return !(DataAccess.get(sq)).isEmpty();
	}
	
	public void updateProbeAPIKey(String regionId, String apiKey) throws DataAccessException {

		DataObject dataObj = util.getProbeAPIKeyDO(regionId);
		Row apiKeyRow = dataObj.getRow("CommunicationKeys");
		apiKeyRow.set("APIKEY", apiKey);
		dataObj.updateRow(apiKeyRow);
		// The clone is sent to GetModuleListener after the local update, so the sent object is a
		// separate copy rather than the one passed to update.
		DataObject dObj= (DataObject) dataObj.clone();
		MickeyLiteUtil.getPersistence().update(dataObj);
		if (NmsUtil.getServerRole() == 1) {
            GetModuleListener.getInstance().sendData("update", dObj , 356, regionId, 1);
        }
		
	}

	public void updateAPIKey(Long userId, String apiKey, Long expiresOn) throws DataAccessException {

		DataObject dataObj = util.getAPIKeyDO(userId);
		// Needs an existing ApiKey row for the user; the creation time is reset along with key and
		// expiry, so a regenerated key carries a new creation time.
		Row apiKeyRow = dataObj.getRow("ApiKey");
		apiKeyRow.set("APIKEY", apiKey);
		apiKeyRow.set("EXPIRESON", expiresOn);
		apiKeyRow.set("CREATIONTIME", System.currentTimeMillis());
		dataObj.updateRow(apiKeyRow);
		MickeyLiteUtil.getPersistence().update(dataObj);

	}
	
	private String getSecureRandomKey(){
		// Lowercasing means no generated key contains uppercase letters.
		return ITOMSecurityUtil.getInstance().getSecureRandomKey().toLowerCase();
	}
}
