/*
 * Starts Hyper-V discovery of one host by building WMI connection properties and scheduling a
 * HyperVWMIDataCollector for HyperV.HostSystem and HyperV.VirtualSystem data, and also runs WMI
 * queries returned as table models. Constructors fix the host address plus explicit user name and
 * password, a credential ID, or an array of credential names with an optional device type. The
 * no-argument discoverHostAndVMs resolves those names through getCredentialID and
 * getcommonCredentialDO to a user name and password. It then detects the OS type when it is
 * unknown, checks that the host is Hyper-V, and records the credential array in
 * DiscoveryStatusHolder before scheduling.
 */
package com.calvodex.opmanager.vservers.hyperv;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.me.opmanager.server.discovery.OSFinder;
import com.adventnet.me.opmanager.server.hostresource.WMIUtil;
import com.adventnet.me.opmanager.wmi.WMIDataClass;
import com.adventnet.me.opmanager.wmi.WMIDataException;
import com.adventnet.me.opmanager.wmi.WMIDataFetcherUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.opmanager.vservers.discovery.HyperVDiscoveryUtil;
import com.calvodex.opmanager.vservers.util.HyperVLogger;
import com.calvodex.opmanager.vservers.util.VIEntityUtil;
import com.calvodex.opmanager.vservers.vmware.DiscoveryStatusHolder;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

import javax.swing.table.DefaultTableModel;

public class HyperVDiscoveryFilter {
	
        /**
         * Set by the constructors; userName and password are also overwritten by the no-argument
         * discoverHostAndVMs from stored credential rows.
         */
        String hyperVHostAddress = null;
	String userName	= null;
	String password = null;
	Long credId	= null;     
        String[] credArr = null;
        String deviceType =  null;
         
	public HyperVDiscoveryFilter(String hostAddress){
		hyperVHostAddress = hostAddress;
	}
	public HyperVDiscoveryFilter(String hostAddress,Long credid){
	this(hostAddress,null,null,credid);
	}
	
	public HyperVDiscoveryFilter(String hostAddress,String uName,String pwd){
	this(hostAddress,uName,pwd,null);
	}

	public HyperVDiscoveryFilter(String hostAddress,String uName,String pwd,Long credid){
		hyperVHostAddress = hostAddress;
		userName = uName;
		password = pwd;
		credId 	 = credid;
	}	
	public HyperVDiscoveryFilter(String hostAddress,String[] credArr){
		hyperVHostAddress = hostAddress;
                this.credArr = credArr;
	}
	
        public HyperVDiscoveryFilter(String hostAddress,String[] credArr,String deviceType){
		hyperVHostAddress = hostAddress;
                this.credArr = credArr;
                this.deviceType = deviceType;
	}

	
	/**
	 * Changes the caller's properties in place, adding CDataNames and blanking the credentials
	 * when the host resolves to the local machine's address. Returns true once the collector is
	 * scheduled, not when collection ends; any exception, such as an unresolvable host, is printed
	 * and gives false.
	 */
	public boolean discoverHostAndVMs(Properties prop){	
		try{
			long startTime = System.currentTimeMillis();
			Vector vv= new Vector();
			vv.addElement("HyperV.HostSystem");
			vv.addElement("HyperV.VirtualSystem");
			prop.put("CDataNames",vv);
			HyperVLogger.printLog(4,"host = " + hyperVHostAddress);
			HyperVLogger.printLog(4,"props = " + prop);
			String hostIpAddress = InetAddress.getByName(hyperVHostAddress).getHostAddress();
			String localIPAddress = InetAddress.getLocalHost().getHostAddress();
	
			if(hostIpAddress.equals(localIPAddress)){
				prop.setProperty("userName","");
				prop.setProperty("password",""); 	
			}
			VIWMIScheduler.getInstance().scheduleNow(new HyperVWMIDataCollector(hyperVHostAddress, prop));
			long endTime=System.currentTimeMillis();		
			HyperVLogger.printLog(4,"HyperV DISCOVERY FILTER :  time taken inside method : " +(endTime-startTime));
			return true;
		}catch(Exception e){
			e.printStackTrace();			
		}		
		return false;
	}

           /**
            * Tries the credential names in credArr order and stops at the first that reaches a
            * Windows 7 or Windows 2008 type; otherwise the last usable credential stays in prop.
            * With credArr null no credential is set and only the null-type check runs. Returns
            * false on a null type, an exception or a non-Hyper-V host, and true after the
            * scheduling step even if it throws.
            */
           public boolean discoverHostAndVMs(){
		Properties prop = new Properties();
		try{
    	    if(credArr!=null){
                 for(int i=0;i<credArr.length;i++){
                 // The host is resolved on every pass, and for the local machine the credential
                 // name is never looked up.
                 String hostIpAddress = InetAddress.getByName(hyperVHostAddress).getHostAddress();
			     String localIPAddress = InetAddress.getLocalHost().getHostAddress();
		     	     if(hostIpAddress.equals(localIPAddress)){
				prop.setProperty("userName","");
				prop.setProperty("password","");
                             }else{  
            long credentiaID =  getCredentialID(credArr[i]);
            // getCredentialID also returns 0 when no row has the name at all.
            if(credentiaID ==0){continue;} // skip credentials that are not Windows credentials
            DataObject commonCredentialDO = getcommonCredentialDO(credentiaID);
            if(commonCredentialDO.isEmpty()){continue;}
            Iterator ite = commonCredentialDO.getRows("CommonCredential");          	
            // When several rows match, the last row's user name and password win.
            while(ite.hasNext()){
                  Row commonCredentialRow =(Row)ite.next();
                  userName   = commonCredentialRow.getOriginalValue("USERNAME").toString();
                 password=commonCredentialRow.getOriginalValue("PASSWORD").toString();
                }
            prop.setProperty("userName",userName);
			prop.setProperty("password",password);
			prop.put("CredentialID",new Long(credentiaID));
            }
        // Detection runs only while the type is unknown; once found, later credentials in the loop
        // reuse that type without detecting again.
        if(deviceType==null || (deviceType.equalsIgnoreCase("Unknown"))){
        Properties devDetails = OSFinder.getInstance().getTypeUsingWMI(hyperVHostAddress,prop);
		deviceType = devDetails.getProperty("TYPE");
	}

			HyperVLogger.printLog(1,"type in discfilter = "+deviceType);
			// Because the type is not detected again, a type given to the constructor as one of
			// these two stops the loop after the first credential that gets this far.
			if(deviceType != null && (deviceType.equalsIgnoreCase("Windows 7") || deviceType.equalsIgnoreCase("Windows 2008"))) {
				break;
			}
                }
	  }
		if(deviceType==null){
			HyperVLogger.printLog(4,"Device type is null. so returning");
			return false;
		}
		}catch(Exception e){
			HyperVLogger.printErr(1,"Exception caught while validating credentials", e);
			return false;
		}catch(Throwable t){
			HyperVLogger.printErr(1,"Throwable caught while validating credentials", t);
			return false;
		}
		// Checked with prop holding whatever credentials the loop left in it.
		boolean isHyperV = HyperVDiscoveryUtil.getInstance().isHyperVMachine(hyperVHostAddress, prop);
		if(!isHyperV) {
			return false;
		}
		if(deviceType != null) {
			prop.setProperty("type",deviceType);
		}
		long startTime = System.currentTimeMillis();
		Vector vv= new Vector();
		vv.addElement("HyperV.HostSystem");
		vv.addElement("HyperV.VirtualSystem");
		prop.put("CDataNames",vv);
		HyperVLogger.printLog(4,"host = " + hyperVHostAddress);
		HyperVLogger.printLog(4,"props = " + prop);
		try{
			// Stores credArr under the host's full DNS name before the collector is scheduled.
			DiscoveryStatusHolder ddsH = DiscoveryStatusHolder.getInstance();
                        String vhostDNSName = VIEntityUtil.getFullDNSName(hyperVHostAddress);
                        ddsH.setCredentialArray(vhostDNSName,credArr);
			VIWMIScheduler.getInstance().scheduleNow(new HyperVWMIDataCollector(hyperVHostAddress, prop)); 
		}catch(Exception ee){
			ee.printStackTrace();			
		}	
		long endTime=System.currentTimeMillis();		
		HyperVLogger.printLog(4,"HyperV DISCOVERY FILTER :  time taken inside method : " +(endTime-startTime));
		return true;
}
/**
 * Returns the CREDENTIALID of a named row whose TYPE contains Windows, the last such row when
 * several match, and 0 rather than null when none qualifies.
 */
public Long getCredentialID(String credentialName) throws DataAccessException{
      SelectQuery credentialQuery = new SelectQueryImpl(new Table("CredentialManager"));
	  credentialQuery.addSelectColumn(new Column("CredentialManager", "*"));
	  Criteria credentialCriteria = new Criteria(new Column("CredentialManager","CREDENTIALNAME"),credentialName,0);
	  credentialQuery.setCriteria(credentialCriteria);
          DataObject credentialManagerDO = DataAccess.get(credentialQuery);
          Long credentialID = new Long(0);
          if(!credentialManagerDO.isEmpty()){
            Iterator ite = credentialManagerDO.getRows("CredentialManager");
          	while(ite.hasNext()){
                 Row criterialRow=(Row)ite.next();
                 String type=(String)criterialRow.getOriginalValue("TYPE");
                 if(type != null && type.indexOf("Windows") != -1) {
                  credentialID = (Long)criterialRow.getOriginalValue("CREDENTIALID");
				 }
                 }
 }
return credentialID;
}

/**
 * The result may be empty, which the caller checks before reading rows.
 */
public DataObject getcommonCredentialDO(long credentialID) throws DataAccessException{
SelectQuery commonCredentialquery= new SelectQueryImpl(new Table("CommonCredential"));
commonCredentialquery.addSelectColumn(new Column("CommonCredential","*"));
Criteria commonCredentialCriteria = new Criteria(new Column("CommonCredential","CREDENTIALID"),new Long(credentialID),0);
commonCredentialquery.setCriteria(commonCredentialCriteria);
DataObject commonCredentialDO = DataAccess.get(commonCredentialquery);
return commonCredentialDO;
}
/**
 * Builds a WMI SELECT from TABLE_NAME and COLUMNS for REMOTE_MACHINE_NAME (default localhost) in
 * NAME_SPACE (default ROOT\VIRTUALIZATION), and returns null without querying when TABLE_NAME is
 * missing.
 */
public DefaultTableModel getWMIDataAsTableModel(Properties dataFetchProps) throws WMIDataException {
		String mcName = dataFetchProps.getProperty("REMOTE_MACHINE_NAME", "localhost");
		String userName = dataFetchProps.getProperty("USER_NAME", "");
		String password = dataFetchProps.getProperty("PASSWORD", "");
		ArrayList selColList = (ArrayList)dataFetchProps.get("COLUMNS");
		String nameSpace = dataFetchProps.getProperty("NAME_SPACE", "ROOT\\VIRTUALIZATION");
		String tableName = dataFetchProps.getProperty("TABLE_NAME");
		if(tableName == null) {
			return null;
		}
		
		// Splits the login into domain and user: DOMAIN\admin gives domain DOMAIN and user admin,
		// admin@corp gives user admin and domain corp, a blank name sends null user and password,
		// and any other name goes with a null domain.
		int index = userName.indexOf("\\");
		String domain = null;
		String uName = null;
		
		if(index != -1) {
			uName = userName.substring(index+1);
			domain = userName.substring(0, index);
		} else {
			int atIndex = userName.indexOf("@");
			if(atIndex != -1){
				uName = userName.substring(0, atIndex);
				domain = userName.substring(atIndex+1);
			} else if(userName.trim().equals("")) {
				uName = null;
				password = null;
			} else {
				uName = userName;
			}
		}

		String query = "SELECT "+getColumnsAsCommaSeparated1(selColList)+" FROM "+tableName;
		String ipAddress = "";
		// Resolution failure is only logged, and the query still runs.
		try{
			ipAddress = InetAddress.getByName(mcName).getHostAddress();
		}
		catch(UnknownHostException uex){
			HyperVLogger.printErr(4,"[vimonitor.exception] UnknownHostException occured while trying to get IP Address from devName : "+mcName,uex);
		}

		// Hosts recorded as HYPERV_V2 in VIEntityUtil.hyperVHostType get the V2 namespace,
		// overriding any NAME_SPACE property.
		if("HYPERV_V2".equals(VIEntityUtil.hyperVHostType.get(ipAddress))) {
			nameSpace = "ROOT\\VIRTUALIZATION\\V2";
		}
		try {
			if(!WMIUtil.getInstance().isWMIDatadllLoaded()){
				throw new WMIDataException("WMIData dll is not loaded");
			}

			// InetAddress equality compares addresses, so the target counts as local only when it
			// resolves to the same address as getLocalHost.
			boolean isLocalHost = InetAddress.getLocalHost().equals(InetAddress.getByName(mcName));
			return WMIDataClass.getInstance().getWMIDataAsDefaultTableModel(mcName, domain, uName, password, nameSpace, query, isLocalHost);
		} catch(WMIDataException wde) {
			// When the error code maps to a known message, that text replaces the exception's
			// message before it is logged and rethrown, so callers see it.
			String errCode = wde.getErrorCode();
			String errMsg = wde.getMessage();
			if(errCode != null){
				errMsg = WMIDataFetcherUtil.getErrorMsgForErrorCode(errCode);
				if(errMsg != null) {
					wde.setMessage(errMsg);
				}
			}
			HyperVLogger.printErr(4, errCode+" - "+wde.getMessage()+": While getting WMI data from "+mcName+" for "+query, wde);
			throw wde;
		} catch(UnknownHostException uhe) {
			// Can come from getLocalHost or from resolving mcName, and is rewrapped so callers
			// handle only WMIDataException.
			HyperVLogger.printErr(4,  "UnknownHostException while getting localhost name", uhe);
			throw (new WMIDataException(uhe.getMessage()));
		}
	}
	
	/**
	 * Joins columns with bare commas, e.g. [Name, ElementName] gives Name,ElementName; a null or
	 * empty list gives *, so all columns are selected.
	 */
	public String getColumnsAsCommaSeparated1(ArrayList selColList) {
		String selColStr = "";
		if(selColList != null && selColList.size() != 0) {
			String sep = "";
			for(java.util.Iterator it = selColList.iterator(); it.hasNext();) {
				selColStr += (sep+it.next());
				sep = ",";
			}
		} else {
			selColStr = "*";
		}
		return selColStr;
	}

}
