package com.adventnet.me.opmanager.server;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Tags of the components of a module (e.g. Workflow): the tags in OPMANAGERTAGS (TAGID, TAGNAME)
 * and which component (TAGGERID) of which module (MODULENAME) carries them in TAGSTOMODULEMAP.
 */
public class OpManagerTags
{
	private static OpManagerTags tags = null;

	public static synchronized OpManagerTags getInstance()
	{
		if (tags == null)
		{
			tags = new OpManagerTags();
		}
		return tags;
	}

	/** The tags used in the module: a JSON array of {"tagID", "tagName"}, in name order. */
	public String getAllTags(String moduleName) throws com.adventnet.persistence.DataAccessException
	{
		JSONArray all = new JSONArray();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try
		{
			ps = ConnectionPool.getInstance().getConnection().prepareStatement("select distinct t.TAGID, t.TAGNAME from OPMANAGERTAGS t join TAGSTOMODULEMAP m on m.TAGID=t.TAGID where m.MODULENAME=? order by t.TAGNAME");
			ps.setString(1, moduleName);
			rs = ps.executeQuery();
			while (rs.next())
			{
				all.put(new JSONObject().put("tagID", rs.getLong(1)).put("tagName", rs.getString(2)));
			}
		}
		catch (Exception e)
		{
			throw new com.adventnet.persistence.DataAccessException("Cannot read the tags of " + moduleName + ": " + e.getMessage());
		}
		finally
		{
			OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
		}
		return all.toString();
	}

	/** Takes the component's tags off (its TAGSTOMODULEMAP rows in the module). */
	public void deleteTag(Long componentID, String moduleName) throws com.adventnet.persistence.DataAccessException
	{
		PreparedStatement ps = null;
		try
		{
			ps = ConnectionPool.getInstance().getConnection().prepareStatement("delete from TAGSTOMODULEMAP where TAGGERID=? and MODULENAME=?");
			ps.setLong(1, componentID);
			ps.setString(2, moduleName);
			ps.executeUpdate();
		}
		catch (Exception e)
		{
			throw new com.adventnet.persistence.DataAccessException("Cannot delete the tags of " + componentID + ": " + e.getMessage());
		}
		finally
		{
			OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(null, ps);
		}
	}
}
