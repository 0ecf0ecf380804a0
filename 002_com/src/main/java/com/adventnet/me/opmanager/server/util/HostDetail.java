/*
 * Reads a host's physical memory and fixed-disk capacity over SNMP and keeps them, RAM in
 * megabytes and disk in gigabytes, for the getters. getHostDetail resolves an IP to its managed
 * object through the TopoAPI looked up in the constructor. It builds an SNMP target from that
 * object's community, port, version, timeout and retries, then reads hrMemorySize. If the object
 * has a name and type, it also walks the storage table for the disk total. Values are written only
 * on a successful read, so a failed query leaves the previous ones in place.
 */
package com.adventnet.me.opmanager.server.util;

import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.topodb.IpAddress;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.snmp.beans.SnmpTarget;

public class HostDetail 
{
	/**
	 * Holds megabytes rounded to a 64 MB step, or 0 when the device reports zero or less; set by
	 * getHostDetail.
	 */
	private int ramSize = 0;
	/**
	 * Holds gigabytes, rounded to the nearest whole number, summed over all fixed-disk storage
	 * entries.
	 */
	private int diskSize = 0;
	private static final String DEVICETYPEOID[] = {".1.3.6.1.2.1.25.3.2.1.2",".1.3.6.1.2.1.25.3.2.1.1"};
	private static final String DEVICEDISKSTORAGE = ".1.3.6.1.2.1.25.3.1.6";		
	private static final String HRDISKSTORAGEENTRY = ".1.3.6.1.2.1.25.3.6.1.4.";//1.3.6.1.2.1.25.3.6.1.4.DiskIndex
	private static final String HRRAMSIZE = ".1.3.6.1.2.1.25.2.2.0";
	private long oneGB = 1073741824;	// in B: 2^30
	/**
	 * The field is static, so each construction reassigns the TopoAPI used by all instances.
	 */
	private static TopoAPI tApi = null;
		
	public HostDetail() 
	{  
		try
		{
			tApi = (TopoAPI) NmsUtil.getAPI("TopoAPI");
		}
		catch(Exception ex) 
		{
			OpManagerLogger.printErr(2, "Exception while looking up server APIs ", ex);
		}
	}
	public int getRAMSize()
	{
		return ramSize;
	}
	public int getDiskSize()
	{
		return diskSize;
	}
	public void getHostDetail(String ip) 
	{
    	IpAddress addr = new IpAddress();
    	try
    	{
    		addr = tApi.getInterface(ip);
    	}
    	catch(Exception ex)
    	{
    		OpManagerLogger.printErr(2, "Exception while getting object values from db : ", ex);
    	}
    	if(addr == null) 
    	{
    		return;
    	}
    	OpManagerObject mo = null;
    	// The interface name is cut after its first three characters to get the device name looked
    	// up next.
    	String name = addr.getName().substring(3);
    	if(name == null) 
    	{
    		return;
    	}
    	try
    	{
    		mo  = (OpManagerObject)tApi.getByName(name);
    	}
    	catch(Exception ex)
    	{
    		OpManagerLogger.printErr(2, "Exception while getting ManagedObject values from db : ", ex);
    	}
    	getHostDetail(mo);
	}
	public void getHostDetail(OpManagerObject mo) 
	{
		String commString  = mo.getCommunity();
		int snmpPort       = mo.getSnmpport();
		SnmpTarget target  = new SnmpTarget();
		String pollUsingIPorDNS = APIUtil.getInstance().getPollUsing(mo.getName());
		// A non-empty poll-using value from APIUtil, either an IP or a DNS name, takes the place
		// of the object's IP address.
		pollUsingIPorDNS = ((pollUsingIPorDNS != null) && !pollUsingIPorDNS.isEmpty()) ? pollUsingIPorDNS : mo.getIpAddress();
		target.setTargetHost(pollUsingIPorDNS);
		target.setTargetPort(snmpPort);
		target.setCommunity(commString);
		try 
		{
			target.setTimeout(mo.getSnmpTimeout());
			target.setRetries(mo.getSnmpRetries());
		}
		catch(Exception e) 
		{
			e.printStackTrace();
		}
		String snmpVersion = mo.getVersion();
		if(snmpVersion != null)
		{
		    // v3 also sets the user and context. v2 maps to version value 1, any other non-null
		    // string maps to 0, and a null version leaves the target's default.
		    if(snmpVersion.equals("v3")) 
		    {
				target.setSnmpVersion(3);
				target.setPrincipal(mo.getUserName());				
				target.setContextName(mo.getContextName());
		    } 
		    else if(snmpVersion.equals("v2"))
			{
				target.setSnmpVersion(1);
			}
			else
			{
				target.setSnmpVersion(0);
		    }
		}
		target.setObjectID(".1.3.6.1.2.1.25.2.2.0"); //hrMemorySize OID
		target.getMibOperations();
		try
		{
			//get Ram size	    
    	    String result  = target.snmpGet();
    	    if(result != null && !result.equalsIgnoreCase("NULL") && result.length()>0) 
    	    {
    	    	// The reply is taken as kilobytes, the unit of hrMemorySize. A non-numeric reply
    	    	// throws and is logged by the outer catch, leaving ramSize unchanged.
    	    	ramSize = Integer.parseInt(result.trim());
    	    	OpManagerLogger.printLog(4, "RAM Value queried from device : " + ramSize);
    	    	if(ramSize > 0)
    	    	{
    	    		ramSize = getRamSizeInMB(ramSize);
    	    	}
    	    	else
    	    	{
    	    		ramSize= 0;
    	    	}
    	    	OpManagerLogger.printLog(4, "HostDetail : Inside IF" + ramSize);
    	    }
    	    // The disk query runs only when the object has both a name and a type.
    	    if(mo.getName() == null) 
    	    {
    	    	return;
    	    }
    	   
    	    if(mo.getType() == null) 
    	    {
    	    	return;
    	    }
    	    String deviceType = mo.getType();
    	    mo.getOS();
    	    if(deviceType == null) 
    	    {
    	    	return;
    	    }
    	    
    	    //get Disk Size
    	    
    	    queryDeviceForDiskSize(pollUsingIPorDNS, snmpPort, commString, mo);
		}
		catch(Exception ex)
		{
			OpManagerLogger.printErr(2, "SNMP method to get OS failed ", ex);
		}
		if(target != null)
		{
		    target.releaseResources();
		}
	}

	/**
	 * Rounds kilobytes to the nearest 64 MB (65536 KB) and converts to megabytes. For 4,000,000 KB
	 * the remainder is 2,304, so the result is 3,997,696 / 1024 = 3904 MB. For 2,000,000 KB the
	 * remainder is 33,920, at least half a step, so the result is 1,966,080 / 1024 + 64 = 1984 MB.
	 */
	public int getRamSizeInMB(int ramSizeArg) 
	{ 
		int _64MB = 65536;
		int rmSize = 0;
		int size = 0;
		int remainder = 0;
		rmSize = ramSizeArg;
		remainder = rmSize % _64MB;
		size = rmSize - remainder;
		if (remainder >= (_64MB / 2)) 
		{
			rmSize = (size / 1024) + (_64MB / 1024);
		} 
		else 
		{
			rmSize = (size / 1024);
		}		
		return rmSize;
	}

	/**
	 * Rounds a byte count to the nearest gigabyte, with halves rounding up. For example,
	 * 250,000,000,000 bytes is 232 GB plus 891,896,832 bytes, which is more than half of
	 * 1,073,741,824, so the result is 233.
	 */
	private int getHardDiskSizeInGB(long hardDiskSizeArg, long oneGB) 
	{
		long hdSize = hardDiskSizeArg;
		long remainder = hdSize % oneGB;
		long size = hdSize - remainder;
		int sizeInGB = 0;
		if (remainder >= (oneGB / 2)) {
			sizeInGB = (int) (size / oneGB) + 1;
		} 
		else 
		{
			sizeInGB = (int) (size / oneGB);
		} 
		return sizeInGB;
	}

	private String getLoginName(){
		return "guest";
	}

	private String getPassword(){
		return "guest";
	}

	/**
	 * Walks three hrStorageTable columns: type, allocation unit size and size in units. Rows are
	 * paired by position, which assumes each walk returns them in the same order. Each row typed
	 * as a fixed disk, by numeric OID or by name, adds units times size in bytes.
	 */
	private void queryDeviceForDiskSize(String host, int snmpPort, String commString, OpManagerObject mo)
	{
		long allocationUnit = 0;
		long size           = 0;
		long totalSize      = 0;
		SnmpTarget target   = new SnmpTarget();
		target.setTargetHost(host);
		target.setTargetPort(snmpPort);
		target.setCommunity(commString);
		String snmpVersion  = mo.getVersion();
		if(snmpVersion != null)
		{
		    if(snmpVersion.equals("v3")) 
		    {
				target.setSnmpVersion(3);
				target.setPrincipal(mo.getUserName());				
				target.setContextName(mo.getContextName());
		    } 
		    else if(snmpVersion.equals("v2"))
			{
				target.setSnmpVersion(1);
			}
			else
			{
				target.setSnmpVersion(0);
		    }
		}
		
		try 
		{
			target.setTimeout(mo.getSnmpTimeout());
			target.setRetries(mo.getSnmpRetries());
		}
		catch(Exception e) 
		{
			e.printStackTrace();
		}
		target.setObjectID(".1.3.6.1.2.1.25.2.3.1.2");
		String[][] descriptions = target.snmpGetAllList();
		target.setObjectID(".1.3.6.1.2.1.25.2.3.1.4");
		String[][] allocationUnits = target.snmpGetAllList();
		target.setObjectID(".1.3.6.1.2.1.25.2.3.1.5");
		String[][] sizes = target.snmpGetAllList();
		if(descriptions != null && allocationUnits != null && sizes != null) 
		{
			int len = descriptions.length;
			for(int i = 0; i < len; i++) 
			{
				if(descriptions[i][0].endsWith(".25.2.1.4") || (descriptions[i][0].indexOf("hrStorageFixedDisk") != -1) || descriptions[i][0].endsWith("hrStorageTypes.4")){
					if(i < allocationUnits.length && i < sizes.length){
						// A missing unit or size value ends the method without setting diskSize,
						// and the sum so far is discarded.
						if(allocationUnits[i][0] == null || sizes[i][0] == null){
							return;
						}
						allocationUnit = Long.parseLong(allocationUnits[i][0]);
						size = Long.parseLong(sizes[i][0]);
						totalSize = totalSize + (allocationUnit*size);					
					}
				}
			}	
			if(totalSize > 0) 
		   	{
			   	long oneGB = 1073741824l;			
			  	diskSize = this.getHardDiskSizeInGB(totalSize, oneGB);
	  		} 
			else 
			{
			   	diskSize = 0;
		   	}
			if(target != null)
			{
			    target.releaseResources();		    
			}
		}
		else
		{
		    // When any of the three walks returns nothing, diskSize keeps its earlier value.
		    OpManagerLogger.printLog(2,"agent not running in " + host);
		}
	}
}
