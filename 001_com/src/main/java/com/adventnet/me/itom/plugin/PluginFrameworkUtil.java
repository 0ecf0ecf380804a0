/*
 * Stores and reads one authentication key per plugin in the PluginAuthKey table, linked to
 * PluginIntegration rows by PLUGIN_ID. getCommunicationKey reads the key through a
 * persistence-layer join and, when the query returns nothing, generates a random hex key and
 * inserts it, so the first call creates the key. getAuthKeyViaQuery reads the same key over plain
 * JDBC and never creates one. A single shared instance comes from the synchronized getInstance.
 * Errors are printed and turned into default results: "", null, -1 or false.
 */
package com.adventnet.me.itom.plugin;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Random;

public class PluginFrameworkUtil {
	private static PluginFrameworkUtil util = null;
	 private PluginFrameworkUtil() {
		
	};
	
	/**
	 * Synchronized so that concurrent first calls cannot build two instances.
	 */
	public static synchronized PluginFrameworkUtil getInstance() {
		if (util == null) {
			util = new PluginFrameworkUtil();
		}
		return util;
	}
	
	public String getCommunicationKey(String pluginName) {
		// Stays "" if the query or the insert path throws before a key is assigned.
		String value = "";
		try {
			SelectQuery sq = new SelectQueryImpl(new Table("PluginIntegration"));
			sq.addSelectColumn(new Column("PluginIntegration", "*"));
			sq.addSelectColumn(new Column("PluginAuthKey", "*"));

			Join j = new Join("PluginIntegration", "PluginAuthKey", 
					new String[] {"PLUGIN_ID"}, new String[] {"PLUGIN_ID"}, 2);
			sq.addJoin(j);

			Criteria criteria = new Criteria(new Column("PluginIntegration","PLUGIN_NAME"), pluginName, 0);
			sq.setCriteria(criteria);
			DataObject dObj = DataAccess.get(sq);
			// If the result is non-empty, the key comes from its first PluginAuthKey row;
			// otherwise a new key is generated, stored and returned.
			if(!dObj.isEmpty()){
				Row r = dObj.getFirstRow("PluginAuthKey");
				value = (String)r.get("AUTH_KEY");
			} else {
				value = getRandomKey();
				addCommunicationKey(pluginName, value);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return value;
	}
	
	public String getAuthKeyViaQuery(String pluginName){
		Connection con = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try{
			con = RelationalAPI.getInstance().getConnection();
			ps = con.prepareStatement("SELECT AUTH_KEY FROM PluginAuthKey INNER JOIN PluginIntegration ON PluginIntegration.PLUGIN_ID=PluginAuthKey.PLUGIN_ID where PluginIntegration.PLUGIN_NAME=?");
			ps.setString(1, pluginName);
			rs = ps.executeQuery();
			// Only the first matching row is read; null is returned when nothing matches or any
			// step throws.
			if(rs.next()){
				return rs.getString("AUTH_KEY");
			}
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			// Closes in reverse order of opening: result set, then statement, then connection.
			try{
				if(rs != null) rs.close();
				if(ps != null) ps.close();
				if(con != null) con.close();
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		return null;
	}

	public int getPluginId(String pluginName) {
		// -1 marks both "no plugin with this name" and a failed lookup.
		int value = -1;
		try {
			Criteria criteria = new Criteria(new Column("PluginIntegration","PLUGIN_NAME"), pluginName, 0);
			DataObject dObj = DataAccess.get("PluginIntegration", criteria);
			if(!dObj.isEmpty()){
				Row r = dObj.getFirstRow("PluginIntegration");
				value = (Integer)r.get("PLUGIN_ID");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return value;
	}
	
	public boolean isCommunicationKeyExists(String pluginName) {
		boolean isExists = false;
		try {
			SelectQuery sq = new SelectQueryImpl(new Table("PluginIntegration"));
			sq.addSelectColumn(new Column("PluginIntegration", "*"));
			sq.addSelectColumn(new Column("PluginAuthKey", "*"));

			Join j = new Join("PluginIntegration", "PluginAuthKey", 
					new String[] {"PLUGIN_ID"}, new String[] {"PLUGIN_ID"}, 2);
			sq.addJoin(j);

			Criteria criteria = new Criteria(new Column("PluginIntegration","PLUGIN_NAME"), pluginName, 0);
			sq.setCriteria(criteria);
			DataObject dObj = DataAccess.get(sq);
			if(!dObj.isEmpty()){
				isExists = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isExists;
	}
	
	public boolean addCommunicationKey(String pluginName) {
		return addCommunicationKey(pluginName, null);
	}
	
	private boolean addCommunicationKey(String pluginName, String commKey) {
		boolean toRet = false;
		try{
			// A null or whitespace-only key is replaced with a random one, so the public overload
			// always stores a generated key.
			if(commKey == null || "".equals(commKey.trim())) {
				commKey = getRandomKey();
			}
			// An unknown plugin name yields -1 here, and that value is written as PLUGIN_ID.
			int pluginId = getPluginId(pluginName);
			DataObject addDobj = DataAccess.constructDataObject();
			Row row = new Row("PluginAuthKey");
			row.set("PLUGIN_ID", pluginId);
			row.set("AUTH_KEY", commKey);
			addDobj.addRow(row);
			DataAccess.add(addDobj);	
			toRet = true;
		}catch(DataAccessException dae){
			dae.printStackTrace();
		}
		return toRet;
	}
	
	/**
	 * Turns 16 secure random bytes into 32 uppercase hex characters, with the high nibble first.
	 */
	public String getRandomKey() {
		Random randomSource = new SecureRandom();
		byte[] random = new byte[16];
		StringBuilder buffer = new StringBuilder();
		randomSource.nextBytes(random);
		for (int j = 0; j < random.length; j++) {
			// The mask drops the sign extension of negative bytes, so both nibbles fall in 0..15;
			// for example, byte 0xA7 gives b1=10 → 'A' and b2=7 → '7', which appends "A7".
			byte b1 = (byte) ((random[j] & 0xf0) >> 4);
			byte b2 = (byte) (random[j] & 0xf);
			if (b1 < 10) {
				buffer.append((char) ('0' + b1));
			} else {
				buffer.append((char) ('A' + (b1 - 10)));
			}
			if (b2 < 10)
				buffer.append((char) ('0' + b2));
			else {
				buffer.append((char) ('A' + (b2 - 10)));
			}
		}
		return buffer.toString();
	}	
}
