/*
 * A discovery filter that looks up host resource credentials for devices whose type is "Windows 7"
 * or starts with "windows 2008", matched case-insensitively. Every device is passed through
 * unchanged, including when the lookup fails.
 */
package com.adventnet.me.opmanager.server;

import com.adventnet.management.transaction.UserTransactionException;
import com.adventnet.me.opmanager.server.hostresource.HRDetails;
import com.adventnet.me.opmanager.server.hostresource.HostResourceAPI;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.store.NmsStorageException;
import com.adventnet.nms.topodb.FoundFilter;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.TopoAPI;

import java.util.Properties;

public class ServerDiscoveryFilter implements FoundFilter {

    @Override
	public ManagedObject filterObject(ManagedObject obj, TopoAPI tapi) throws NmsStorageException, UserTransactionException {

    	String type = obj.getType();
    	if(type.equalsIgnoreCase("Windows 7") || type.toLowerCase().startsWith("windows 2008"))
    	{
    		try
    		{
    			 // The lookup is keyed by the object's name. A null result skips the block.
    			 HRDetails hrDetails = HostResourceAPI.getInstance().getHRDetails(obj.getName());
                if(hrDetails != null)
                {
                    Properties prop = new Properties();
                    // The cast requires the discovered object to be an OpManagerObject; a
                    // ClassCastException lands in the catch below like any other failure.
                    prop.setProperty("deviceName", ((OpManagerObject)obj).getDnsName());
                    prop.setProperty("userName", hrDetails.getUserName());
                    prop.setProperty("password", hrDetails.getPassWord());
                }
    		}
    		catch(Exception e)
    		{
    			e.printStackTrace();
    			// Exceptions are logged and swallowed, so one failing device does not stop the
    			// filter from returning the object.
    			OpManagerLogger.printLog(1,  "Exception during discovery of HyperV Server "+obj.getName());
    		}
    	}
    	
        return obj;
    }
	
	
	

}
