package com.me.opmanager.extranet.remote.communication.fw.noc;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;

import java.security.SecureRandom;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

/**
 * The Central server's authentication keys of its probes (ProbeAuthKey: PROBENAME, AUTHKEY): a
 * probe's requests carry its key, which is checked against the one stored for it.
 */
public class ProbeAuthenticationHandler
{
	private static ProbeAuthenticationHandler handler = null;
	private final SecureRandom random = new SecureRandom();

	private ProbeAuthenticationHandler()
	{
	}

	public static synchronized ProbeAuthenticationHandler getInstance()
	{
		if(handler == null)
		{
			handler = new ProbeAuthenticationHandler();
		}
		return handler;
	}

	/** The key stored for the probe, or null when it has none. */
	public String getAuthKeyForRegion(String probeName)
	{
		try(PreparedStatement ps = NmsUtil.relapi.getConnection().prepareStatement("SELECT AUTHKEY FROM ProbeAuthKey WHERE PROBENAME=?"))	//No I18N
		{
			ps.setString(1, probeName);
			try(ResultSet rs = ps.executeQuery())
			{
				return rs.next() ? rs.getString(1) : null;
			}
		}
		catch(Exception e)
		{
			OpManagerLogger.DISTERR.fail("ProbeAuthenticationHandler: cannot read the key of the probe " + probeName, e);	//No I18N
			return null;
		}
	}

	/**
	 * Whether the key is the one stored for the probe; null when the probe name or the key is
	 * missing.
	 */
	public Boolean validateAuthKey(String probeName, String authKey)
	{
		if(probeName == null || probeName.trim().equals("") || authKey == null || authKey.trim().equals(""))
		{
			return null;
		}
		String stored = getAuthKeyForRegion(probeName);
		return stored != null && stored.equals(authKey);
	}

	/**
	 * Makes a new key for the probe and stores it; with replace false a key the probe already has
	 * is kept and returned.
	 */
	public synchronized String generateProbeAuthKey(String probeName, boolean replace)
	{
		String stored = getAuthKeyForRegion(probeName);
		if(stored != null && !replace)
		{
			return stored;
		}
		byte[] bytes = new byte[24];
		random.nextBytes(bytes);
		StringBuilder key = new StringBuilder();
		for(byte b : bytes)
		{
			key.append(String.format("%02x", b));	//No I18N
		}
		try(PreparedStatement del = NmsUtil.relapi.getConnection().prepareStatement("DELETE FROM ProbeAuthKey WHERE PROBENAME=?");	//No I18N
			PreparedStatement ins = NmsUtil.relapi.getConnection().prepareStatement("INSERT INTO ProbeAuthKey (PROBENAME, AUTHKEY) VALUES (?, ?)"))	//No I18N
		{
			del.setString(1, probeName);
			del.executeUpdate();
			ins.setString(1, probeName);
			ins.setString(2, key.toString());
			ins.executeUpdate();
		}
		catch(Exception e)
		{
			OpManagerLogger.DISTERR.fail("ProbeAuthenticationHandler: cannot store the key of the probe " + probeName, e);	//No I18N
			return null;
		}
		return key.toString();
	}
}
