/*
 * Returns this installation's current value for a criteria key as a string, for the login-ad
 * condition checks. fetchProductDetails handles license, build, add-on and language keys itself.
 * Other keys are answered by SQL counts when neither the OPM nor the OPMPLUS flag is set, and by
 * fetchDetailsFromOpManager otherwise. Counts go through executeQuery, and any key that matches no
 * case yields an empty string.
 */
package com.adventnet.me.opmanager.server.loginad;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.server.util.LicenseUtil;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.tools.prevalent.Wield;

import java.sql.ResultSet;

public class LoginAdProductDetailsFetcher
{
	/**
	 * Lazily created singleton, guarded by the synchronized getInstance.
	 */
	private static LoginAdProductDetailsFetcher detailsFetcher = null;

	public static synchronized LoginAdProductDetailsFetcher getInstance()
	{
		if( detailsFetcher == null)
		{
			detailsFetcher = new LoginAdProductDetailsFetcher();
		}

		return detailsFetcher;
	}

	/**
	 * Keys that need no extra value pass null as the condition value.
	 */
	public String fetchProductDetails(String conditionKey)
	{
		return fetchProductDetails(conditionKey,null);
	}
	public String fetchProductDetails(String conditionKey,String conditionValue)
	{
		String queriedValue = "";

		Wield wieldObj = Wield.getInstance();

		// conditionKey must not be null, because a switch on a null String throws
		// NullPointerException.
		switch(conditionKey)
		{
		case  "LicenseType" :
			queriedValue = wieldObj.getUserTypeString();
			break;  
		case "Type":
			queriedValue = LicenseUtil.getInstance().getLicenseTypeString();
			break;
		case "BuildNumber":
			queriedValue = OpManagerUtil.getInstance().getBuildNumber();
			break;
		case "EvaluationRemainingDays":
			queriedValue = String.valueOf(LicenseUtil.getRemainingEvalDays());
			break;
		// Three-way mapping of the AMS status: "No AMS" gives "invalid", "expired" gives "true",
		// and any other status gives "false".
		case "AMS":
		{
			String isAMSExpired = LicenseUtil.getInstance().isAMSExpired();
			if("No AMS".equals(isAMSExpired))
			{
				queriedValue = "invalid";
			}
			else 
			{
				if("expired".equals(isAMSExpired))
				{
					queriedValue = "true";
				}
				else
				{
					queriedValue = "false";
				}
			}
		}
		break;
		case "ASF":
		{
			// The ASF status uses the same three outcomes, with "Is AMS" giving "invalid".
			String isASFExpired = LicenseUtil.getInstance().isASFExpired();
			if("Is AMS".equals(isASFExpired))
			{
				queriedValue = "invalid";
			}
			else
			{
				if("expired".equals(isASFExpired))
				{
					queriedValue = "true";
				}
				else
				{
					queriedValue = "false";
				}
			}
		}
		break;

		case "AddOn":
		{
			if(LicenseUtil.getInstance().isAddOnComponentPresent(conditionValue)){
				queriedValue = "enabled";
			}
			else
			{
				queriedValue = "disabled";
			}
		}
		break;
		case "Language" :
			queriedValue = NmsUtil.language;
			break;
		default:

			// On this path only the five count keys below run a query. Any other key, including
			// OPMDevicesCount, leaves the empty string.
			if( !NmsUtil.isOPM && !(NmsUtil.isOPMPLUS) )
			{
			
				String query = "";
				
				switch(conditionKey)
				{

				case "NetflowInterfacesCount":
					query = "select count(*) from NetFlow_Interface";
					queriedValue = executeQuery(query);
					break;

				case "NCMDevicesCount":
					query = "select count(*) from NCMDevices inner join NCMResource on NCMDevices.ResourceId=NCMResource.ResourceID";
					queriedValue = executeQuery(query);
					break;

				case "OpUtilsSubnetsCount":
					query = "select count(*) from SubNetwork where status!=3";
					queriedValue = executeQuery(query);
					break;

				case "OpUtilsDevicesCount":
					query = "select count(*) from SPMInputConfig";
					queriedValue = executeQuery(query);
					break;

				case "FirewallDevicesCount":
					query = "select count(*) from Resources";			
					queriedValue = executeQuery(query);
					break;
				}

			}
			else
			{
				queriedValue = fetchDetailsFromOpManager(conditionKey);
				break;
			}
		}

		OpManagerLogger.printLog(4,"PUSH_NOTIFICATION:The value of "+ conditionKey +" taken from OpManager is:"+queriedValue);
		return queriedValue;
	}

	public String fetchDetailsFromOpManager(String conditionKey)
	{
		String queriedValue = "";
		String query = "";

		switch(conditionKey)
		{	
		case "EEServerRole":
		{
			// Role 1 maps to "Central", role 2 maps to "Probe", and role 0 or any other value
			// gives an empty string.
			if(NmsUtil.getServerRole() == 0)
			{
				queriedValue = "";
			}
			else if(NmsUtil.getServerRole() == 1)
			{
				queriedValue = "Central";
			}
			else if(NmsUtil.getServerRole() == 2)
			{
				queriedValue = "Probe";
			}

			break;
		} 

		case "OPMDevicesCount":
			queriedValue = String.valueOf(OpManagerDBUtil.getInstance().getDeviceCount());
			break;

		case "OPMInterfacesCount":
			queriedValue = String.valueOf(OpManagerDBUtil.getInstance().getInterfaceCount());
			break;

		case "NetflowInterfacesCount":
			query = "select count(*) from NetFlow_Interface";
			queriedValue = executeQuery(query);
			break;

		case "NCMDevicesCount":
			query = "select count(*) from NCMDevices inner join NCMResource on NCMDevices.ResourceId=NCMResource.ResourceID";
			queriedValue = executeQuery(query);
			break;

		case "OpUtilsSubnetsCount":
			query = "select count(*) from SubNetwork where status!=3";
			queriedValue = executeQuery(query);
			break;

		case "OpUtilsDevicesCount":
			query = "select count(*) from SPMInputConfig";
			queriedValue = executeQuery(query);
			break;

		case "FirewallDevicesCount":
			query = "select count(*) from Resources";			
			queriedValue = executeQuery(query);
			break;
		}

		return queriedValue;

	}

	/**
	 * The ResultSet is returned open, and the caller must close it, as executeQuery does.
	 */
	public ResultSet getResultSet(String qry) throws Exception
	{
		ConnectionPool cp = ConnectionPool.getInstance();
		ResultSet rs = cp.executeQueryStmt(qry);
		OpManagerLogger.printLog(4,"PUSH_NOTIFICATION: - Query executed is::::::::::::"+qry);
		return rs;
	}

	/**
	 * Returns the first column of the first row as a string, so a count query returning 42 gives
	 * "42". No row or any exception gives an empty string, and the result set is closed in finally
	 * either way.
	 */
	public String executeQuery(String query)
	{
		ResultSet rs = null;
		String val = "";
		try
		{
			rs = getResultSet(query);
			if (rs.next())
			{
				val = rs.getString(1);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally
		{
			if (rs != null)
			{
				try
				{
					rs.close();
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return val;
	}
}
