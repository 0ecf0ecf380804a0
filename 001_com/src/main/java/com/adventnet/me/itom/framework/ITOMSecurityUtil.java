package com.adventnet.me.itom.framework;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.zoho.framework.utils.crypto.CryptoUtil;

import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Hashtable;

/**
 * Keys of the server: random secrets, the per-module encryption keys (made once and kept in the
 * ModuleEARKey table) and the keys of outside services (ExternalAuthKey table).
 */
public class ITOMSecurityUtil
{
	private static ITOMSecurityUtil securityUtil = null;
	private static final char[] KEY_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789".toCharArray();	//No I18N
	private SecureRandom random = new SecureRandom();
	private Hashtable<String, String> earKeys = new Hashtable<String, String>();
	private Hashtable<String, String> externalKeys = new Hashtable<String, String>();

	public static synchronized ITOMSecurityUtil getInstance()
	{
		if(securityUtil == null)
		{
			securityUtil = new ITOMSecurityUtil();
		}
		return securityUtil;
	}

	public String getSecureRandomKey()
	{
		StringBuilder key = new StringBuilder();
		for(int i = 0; i < 32; i++)
		{
			key.append(KEY_CHARS[random.nextInt(KEY_CHARS.length)]);
		}
		return key.toString();
	}

	public synchronized String getModuleSpecificEARKey(String module)
	{
		String key = earKeys.get(module);
		if(key != null)
		{
			return key;
		}
		try
		{
		Connection con = RelationalAPI.getInstance().getConnection();
		try
		{
			PreparedStatement ps = con.prepareStatement("SELECT EARKEY FROM ModuleEARKey WHERE MODULE=?");	//No I18N
			ps.setString(1, module);
			ResultSet rs = ps.executeQuery();
			if(rs.next())
			{
				key = rs.getString(1);
			}
			rs.close();
			ps.close();
			if(key == null)
			{
				key = getSecureRandomKey();
				ps = con.prepareStatement("INSERT INTO ModuleEARKey (MODULE, EARKEY) VALUES (?, ?)");	//No I18N
				ps.setString(1, module);
				ps.setString(2, key);
				ps.executeUpdate();
				ps.close();
				OpManagerLogger.printLog(2, "ITOMSecurityUtil: new key made for the module " + module);	//No I18N
			}
		}
		finally
		{
			con.close();
		}
		}
		catch(Exception e)
		{
			throw new IllegalStateException("No key for the module " + module, e);	//No I18N
		}
		earKeys.put(module, key);
		return key;
	}

	public String encryptWithKey(String key, String plainText)
	{
		try
		{
			return CryptoUtil.encrypt(plainText, 2, key);
		}
		catch(Exception e)
		{
			throw new IllegalStateException("Cannot encrypt with the module key", e);	//No I18N
		}
	}

	public String decryptWithKey(String key, String cipherText) throws Exception
	{
		return CryptoUtil.decrypt(cipherText, 2, key);
	}

	public String decrypt(String module, String cipherText) throws Exception
	{
		return decryptWithKey(getModuleSpecificEARKey(module), cipherText);
	}

	/** The stored key (see the three-argument form); a database failure is thrown unchecked, since some callers read it outside a try. */
	public String getExternalAuthKey(String product, String keyName)
	{
		try
		{
			return getExternalAuthKey(product, keyName, false);
		}
		catch (RuntimeException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The key an outside service gave for this product; null when none is stored. With reload the
	 * stored value is read again instead of the one kept in memory.
	 */
	public String getExternalAuthKey(String product, String keyName, boolean reload) throws Exception
	{
		String name = product + "." + keyName;
		if(!reload && externalKeys.containsKey(name))
		{
			return externalKeys.get(name);
		}
		String key = null;
		Connection con = RelationalAPI.getInstance().getConnection();
		try
		{
			PreparedStatement ps = con.prepareStatement("SELECT AUTHKEY FROM ExternalAuthKey WHERE PRODUCT=? AND KEYNAME=?");	//No I18N
			ps.setString(1, product);
			ps.setString(2, keyName);
			ResultSet rs = ps.executeQuery();
			if(rs.next())
			{
				key = rs.getString(1);
			}
			rs.close();
			ps.close();
		}
		finally
		{
			con.close();
		}
		if(key != null)
		{
			externalKeys.put(name, key);
		}
		return key;
	}
}
