package com.adventnet.me.opmanager.server.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.me.itom.framework.ITOMSecurityUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

/**
 * Passwords that protect the files the server sends out (module "Attachment": the PDF and XLS
 * reports mailed or exported). A module's password is kept encrypted in AttachmentPasswordInfo with
 * whether it is in use; isEnabled tells whether attachments are to be protected.
 */
public class AttachmentSecurityUtil
{
	public static final String ATTACHMENT = "Attachment";	//No I18N
	public static final int UPDATE_SUCCESS = 7001;
	public static final int UPDATE_FAILED = 7002;
	private static final String KEY_MODULE = "ATTACHMENT_PASSWORD";	//No I18N
	public static boolean isEnabled = false;
	private static AttachmentSecurityUtil securityUtil = null;

	private AttachmentSecurityUtil()
	{
		isEnabled = Boolean.TRUE.equals(isPasswordInfoEnabled(ATTACHMENT).get("enabled"));
	}

	public static synchronized AttachmentSecurityUtil getInstance()
	{
		if(securityUtil == null)
		{
			securityUtil = new AttachmentSecurityUtil();
		}
		return securityUtil;
	}

	/** The module's password in plain text; null when none is set. */
	public String getPassword(String module) throws Exception
	{
		Connection con = RelationalAPI.getInstance().getConnection();
		try
		{
			PreparedStatement ps = con.prepareStatement("SELECT PASSWORD FROM AttachmentPasswordInfo WHERE MODULE=?");	//No I18N
			ps.setString(1, module);
			ResultSet rs = ps.executeQuery();
			String cipher = rs.next() ? rs.getString(1) : null;
			rs.close();
			ps.close();
			return cipher == null ? null : ITOMSecurityUtil.getInstance().decrypt(KEY_MODULE, cipher);
		}
		finally
		{
			con.close();
		}
	}

	/**
	 * Sets whether the module's files are protected and, when a password is given, the password;
	 * UPDATE_SUCCESS or UPDATE_FAILED.
	 */
	public int updatePasswordInfo(String password, boolean status, String module)
	{
		try
		{
			Connection con = RelationalAPI.getInstance().getConnection();
			try
			{
				String cipher = (password == null || password.equals("")) ? null : ITOMSecurityUtil.getInstance().encryptWithKey(ITOMSecurityUtil.getInstance().getModuleSpecificEARKey(KEY_MODULE), password);
				PreparedStatement ps = con.prepareStatement("INSERT INTO AttachmentPasswordInfo (MODULE, PASSWORD, ENABLED) VALUES (?, ?, ?) ON CONFLICT (MODULE) DO UPDATE SET ENABLED=EXCLUDED.ENABLED, PASSWORD=COALESCE(EXCLUDED.PASSWORD, AttachmentPasswordInfo.PASSWORD)");	//No I18N
				ps.setString(1, module);
				ps.setString(2, cipher);
				ps.setBoolean(3, status);
				ps.executeUpdate();
				ps.close();
			}
			finally
			{
				con.close();
			}
			if(ATTACHMENT.equals(module))
			{
				isEnabled = status;
			}
			return UPDATE_SUCCESS;
		}
		catch(Exception e)
		{
			OpManagerLogger.printErr(1, "AttachmentSecurityUtil: cannot update the password of " + module, e);	//No I18N
			return UPDATE_FAILED;
		}
	}

	/** {"module": module, "enabled": true|false}. */
	public static Map isPasswordInfoEnabled(String module)
	{
		Map info = new HashMap();
		info.put("module", module);
		boolean enabled = false;
		try
		{
			Connection con = RelationalAPI.getInstance().getConnection();
			try
			{
				PreparedStatement ps = con.prepareStatement("SELECT ENABLED FROM AttachmentPasswordInfo WHERE MODULE=?");	//No I18N
				ps.setString(1, module);
				ResultSet rs = ps.executeQuery();
				enabled = rs.next() && rs.getBoolean(1);
				rs.close();
				ps.close();
			}
			finally
			{
				con.close();
			}
		}
		catch(Exception e)
		{
			OpManagerLogger.printErr(1, "AttachmentSecurityUtil: cannot read the settings of " + module, e);	//No I18N
		}
		info.put("enabled", enabled);
		return info;
	}
}
