package com.adventnet.me.opmanager.server.api;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;

/**
 * Database look-ups of the API handlers.
 */
public class APIDBUtil {

	private static APIDBUtil apiDBUtil = null;

	public APIDBUtil() {
	}

	public static synchronized APIDBUtil getInstance() {
		if (apiDBUtil == null) {
			apiDBUtil = new APIDBUtil();
		}
		return apiDBUtil;
	}

	private SelectQuery getAPIKeyQuery() {
		SelectQuery sq = new SelectQueryImpl(new Table("ApiKey"));
		sq.addSelectColumn(new Column("ApiKey", "*"));
		sq.addSelectColumn(new Column("ApiKeyToUserMap", "*"));
		sq.addJoin(new Join("ApiKey", "ApiKeyToUserMap", new String[] { "APIKEYID" }, new String[] { "APIKEYID" }, 2));
		return sq;
	}

	/**
	 * The ApiKey and ApiKeyToUserMap rows of the user's key (empty when the user has none).
	 */
	public DataObject getAPIKeyDO(Long userId) throws DataAccessException {
		SelectQuery sq = getAPIKeyQuery();
		sq.setCriteria(new Criteria(new Column("ApiKeyToUserMap", "USERID"), userId, 0));
		return DataAccess.get(sq);
	}

	/**
	 * The ApiKey and ApiKeyToUserMap rows of the given (stored) key.
	 */
	public DataObject getAPIKeyDOForKey(String apiKey) throws DataAccessException {
		SelectQuery sq = getAPIKeyQuery();
		sq.setCriteria(new Criteria(new Column("ApiKey", "APIKEY"), apiKey, 0));
		return DataAccess.get(sq);
	}

	/**
	 * The CommunicationKeys row of a probe.
	 */
	public DataObject getProbeAPIKeyDO(String regionId) throws DataAccessException {
		return DataAccess.get("CommunicationKeys", new Criteria(new Column("CommunicationKeys", "PROBEID"), regionId, 0));
	}
}
