/*
 * Acts as a discovery filter that stores each incoming topology object that is both an
 * OpManagerObject and a TopoObject, then, for objects that answer SNMP, reads a vendor-specific
 * VPN table from the device. The vendor name, looked up from the object's name, picks one of three
 * readers. Each reader turns up to 100 table rows into VPNTUNNELDETAILS rows that replace the
 * device's earlier rows, then associates VPN monitors. Storage goes through two helpers that also
 * forward the change through MonitorNotifier when the server role is 2. The filter returns the
 * same object it received.
 */
package test;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.management.transaction.UserTransactionException;
import com.adventnet.me.opmanager.server.api.APIDBUtil;
import com.adventnet.me.opmanager.server.util.OIDDataUtil;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.nms.store.NmsStorageException;
import com.adventnet.nms.topodb.FoundFilter;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.Node;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.topodb.TopoObject;
import com.adventnet.nms.util.NmsLogMgr;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.snmp.beans.SnmpTarget;
import com.adventnet.snmp.snmp2.SnmpVarBind;
import com.calvodex.opmanager.server.monitor.MonitorHandler;
import com.me.opmanager.extranet.remote.communication.fw.MonitorNotifier;

import java.net.InetAddress;
import java.text.MessageFormat;

public class FirewallDiscoveryFilter implements FoundFilter
{
	@Override
	public ManagedObject filterObject(ManagedObject obj, TopoAPI api) throws com.adventnet.nms.store.NmsStorageException, UserTransactionException
	{
		if(null == obj)
		{
			return obj;
		}
		// Lite and free editions skip storage and VPN discovery entirely and pass the object
		// through.
		if(NmsUtil.isOPMLiteEdition || NmsUtil.IsFreeEdition())
		{
			return obj;
		}
		if(obj instanceof OpManagerObject && obj instanceof com.adventnet.nms.topodb.TopoObject)
		{
			SnmpTarget target = null;
		try {
				// The object is added or updated before the SNMP check, so non-SNMP devices are
				// still stored even though they get no VPN details.
				if (!api.isManagedObjectPresent(obj.getKey())) 
				{
					api.addObject(obj);
				}
				else
				{
					api.updateObject(obj);
				}
				if (!((com.adventnet.nms.topodb.TopoObject)obj).getIsSNMP())
					return obj;

				target = getSNMPTarget((com.adventnet.nms.topodb.TopoObject)obj);
				String vendorName = OIDDataUtil.getInstance().getVendorName(obj.getName());

				// A vendor name with no matching case does nothing. If the lookup returned null,
				// the switch would throw NullPointerException, which the catch below logs.
				switch (vendorName)
				{
					case "Cisco" : 
						addCiscoVPNDetails(obj, target);
						break;
					case "Fortinet" :
						addFortinetVPNDetails(obj, target);
						break;
					case "WatchGuard" : 
						addWatchguardVPNDetails(obj, target);
						break;
				}
			}
			catch (Exception e)
			{
				// Failures from casts, SNMP, number parsing or name resolution in any reader end
				// up here. They are logged and swallowed, so discovery still receives the object.
				NmsLogMgr.TOPOERR.fail(NmsUtil.GetString("FirewallDiscoveryFilter : Exception while discovering VPN ::") , e);
			}
			finally
			{
				// target is only created for SNMP devices
				if (target != null)
				{
					target.releaseResources();
				}
			}
		}
		return obj;
	}

	/**
	 * The cast to Node throws ClassCastException for other TopoObjects, which the caller's catch
	 * absorbs. Version mapping works as follows: "v3" gives 3 plus principal and context, "v2"
	 * gives 1, and any other non-null string gives 0. A null version leaves the target's default
	 * untouched.
	 */
	private SnmpTarget getSNMPTarget(TopoObject topoObj)
	{
		SnmpTarget target = new SnmpTarget();
		target.setTargetHost(((Node)topoObj).getDnsName());
		target.setTimeout(topoObj.getSnmpTimeout());
		target.setRetries(topoObj.getSnmpRetries());
		target.setTargetPort(topoObj.getSnmpport());
		target.setCommunity(topoObj.getCommunity());
		target.setAttemptPartial(true);
		String snmpVersion = topoObj.getVersion();
		if (snmpVersion != null)
		{
			if (snmpVersion.equals("v3"))
			{
				target.setSnmpVersion(3);
				target.setPrincipal((topoObj.getUserName()));
				target.setContextName((topoObj.getContextName()));

			}
			else if (snmpVersion.equals("v2"))
			{
				target.setSnmpVersion(1);
			}
			else
			{
				target.setSnmpVersion(0);
			}
		}
		return target;
	}

	private void addCiscoVPNDetails(ManagedObject obj, SnmpTarget target) throws Exception
	{
		// The code reads varbinds[i][j] as column j of table row i, in the order of the OID list.
		target.setSnmpOIDList(VPNConstants.CISCO_VPN);
		SnmpVarBind[][] varbinds = target.snmpGetAllVariableBindings();
		if (varbinds == null)
		{
			Object[] args = {obj.getName(),  target.getErrorString()};
			NmsLogMgr.TOPOERR.fail(MessageFormat.format(NmsUtil.GetString("Error getting Cisco VPN OID Response for {0} in FirewallDiscoveryFilter. Snmp value is null : {1}"),args), null);
			return;
		}
		
		DataObject dObj = new WritableDataObject();
		
		int varLength = varbinds.length;
		// Rows beyond the first 100 are ignored, so a device reporting 150 tunnels stores 100.
		if(varLength > 100)
		{
			varLength = 100;
		}
		for(int i=0;i<varLength;i++)
		{
			// The instance is the OID with the first column's prefix removed. For a prefix
			// ".1.2.3" and an OID ".1.2.3.17", it is ".17". replaceFirst treats the prefix as a
			// regex, where each dot matches any character.
			String instance=varbinds[i][0].getObjectID().toString().replaceFirst(VPNConstants.CISCO_VPN[0].toString(), "");
			String hostName=varbinds[i][1].getVariable().toString();
			if(hostName == null)
			{
				hostName=varbinds[i][0].getVariable().toString();
			}
			// A non-numeric value throws NumberFormatException. This aborts the method before
			// anything is stored, discarding rows already built.
			int encryptAlgo=Integer.valueOf(varbinds[i][2].getVariable().toString());
			int hashAlgo=Integer.valueOf(varbinds[i][3].getVariable().toString());
			
			Row row = new Row("VPNTUNNELDETAILS");
			row.set("DEVICEMOID",Long.valueOf(obj.getMoID()));
			row.set("DEVICENAME", obj.getName());
			row.set("INSTANCE",instance);
			row.set("TUNNELHOSTNAME", hostName );
			row.set("ENCRYPTIONPROTOCOL", VPNConstants.ENCRYPT_PROTOCOL.get(Integer.valueOf(encryptAlgo)));
			row.set("HASHINGPROTOCOL", VPNConstants.HASH_PROTOCOL.get(Integer.valueOf(hashAlgo)));
			dObj.addRow(row);
		}
		// The delete runs only when new rows exist, so a table with zero rows keeps the device's
		// previous tunnels. Deleting first keeps old and new rows for the same device from mixing.
		if(!dObj.isEmpty())
		{
			deleteBasedOnCriteria(new Criteria(new Column("VPNTUNNELDETAILS","DEVICEMOID"),Long.valueOf(obj.getMoID()),0));
			addDataObject(dObj);
			APIDBUtil.getInstance().updateMETrackFeatureDetails("VPN Monitoring");
		}
		// Association runs even when no rows were stored. It is skipped only when the SNMP
		// response was null.
		MonitorHandler.getInstance().associateVPNMonitors(obj);
	}

	private void addFortinetVPNDetails(ManagedObject obj, SnmpTarget target) throws Exception
	{
		target.setSnmpOIDList(VPNConstants.FORTINET_VPN);
		SnmpVarBind[][] varbinds = target.snmpGetAllVariableBindings();
		if (varbinds == null)
		{
			Object[] args = {obj.getName(),  target.getErrorString()};
			NmsLogMgr.TOPOERR.fail(MessageFormat.format(NmsUtil.GetString("Error getting Fortinet VPN OID Response for {0} in FirewallDiscoveryFilter. Snmp value is null : {1}"),args), null);
			return;
		}
		
		DataObject dObj = new WritableDataObject();
		int varLength = varbinds.length;
		if(varLength > 100)
		{
			varLength = 100;
		}
		for(int i=0;i<varLength;i++)
		{
			String instance=varbinds[i][0].getObjectID().toString().replaceFirst(VPNConstants.FORTINET_VPN[0].toString(), "");
			// Column 0 holds an address that is reverse-resolved. getByName throws
			// UnknownHostException for an unparsable value, ending the method. getHostName falls
			// back to the textual address when no name is found.
			String ipAddress=varbinds[i][0].getVariable().toString();
			InetAddress addr = InetAddress.getByName(ipAddress);
			String hostName=addr.getHostName();

			Row row = new Row("VPNTUNNELDETAILS");
			row.set("DEVICEMOID",Long.valueOf(obj.getMoID()));
			row.set("DEVICENAME", obj.getName());
			row.set("INSTANCE",instance);
			row.set("TUNNELHOSTNAME", hostName );
			dObj.addRow(row);
		}
		if(!dObj.isEmpty())
		{
			deleteBasedOnCriteria(new Criteria(new Column("VPNTUNNELDETAILS","DEVICEMOID"),Long.valueOf(obj.getMoID()),0));
			addDataObject(dObj);
			APIDBUtil.getInstance().updateMETrackFeatureDetails("VPN Monitoring");
		}
		MonitorHandler.getInstance().associateVPNMonitors(obj);
	}

	private void addWatchguardVPNDetails(ManagedObject obj, SnmpTarget target) throws Exception
	{
		target.setSnmpOIDList(VPNConstants.WATCHGUARD_VPN);
		SnmpVarBind[][] varbinds = target.snmpGetAllVariableBindings();
		if (varbinds == null)
		{
			Object[] args = {obj.getName(),  target.getErrorString()};
			NmsLogMgr.TOPOERR.fail(MessageFormat.format(NmsUtil.GetString("Error getting Watchguard VPN OID Response for {0} in FirewallDiscoveryFilter. Snmp value is null : {1}"),args), null);
			return;
		}

		DataObject dObj = new WritableDataObject();
		
		int varLength = varbinds.length;
		if(varLength > 100)
		{
			varLength = 100;
		}
		for(int i=0;i<varLength;i++)
		{
			String instance=varbinds[i][0].getObjectID().toString().replaceFirst(VPNConstants.WATCHGUARD_VPN[0].toString(), "");
			String ipAddress=varbinds[i][0].getVariable().toString();
			InetAddress addr = InetAddress.getByName(ipAddress);
			String hostName=addr.getHostName();

			// Unlike Cisco, WatchGuard's encryption and hash codes sit in columns 1 and 2. Column
			// 0 holds the tunnel address.
			int encryptAlgo=Integer.valueOf(varbinds[i][1].getVariable().toString());
			int hashAlgo=Integer.valueOf(varbinds[i][2].getVariable().toString());

			Row row = new Row("VPNTUNNELDETAILS");
			row.set("DEVICEMOID",Long.valueOf(obj.getMoID()));
			row.set("DEVICENAME", obj.getName());
			row.set("INSTANCE",instance);
			row.set("TUNNELHOSTNAME", hostName );
			row.set("ENCRYPTIONPROTOCOL", VPNConstants.ENCRYPT_PROTOCOL.get(Integer.valueOf(encryptAlgo)));
			row.set("HASHINGPROTOCOL", VPNConstants.HASH_PROTOCOL.get(Integer.valueOf(hashAlgo)));
			dObj.addRow(row);
		}
		if(!dObj.isEmpty())
		{
			deleteBasedOnCriteria(new Criteria(new Column("VPNTUNNELDETAILS","DEVICEMOID"),Long.valueOf(obj.getMoID()),0));
			addDataObject(dObj);
			APIDBUtil.getInstance().updateMETrackFeatureDetails("VPN Monitoring");
		}
		MonitorHandler.getInstance().associateVPNMonitors(obj);
	}

	
	/**
	 * A clone is written to the database while the original is forwarded. Errors are printed and
	 * not rethrown, so the caller's feature tracking and monitor association still run after a
	 * failed insert.
	 */
	private void addDataObject (DataObject dObj){
		try {
			DataAccess.add((DataObject)dObj.clone());
			if (NmsUtil.getServerRole() == 2) {
				MonitorNotifier.sendData(dObj, 318, 0, 2);
			}
		} 
		catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * Errors are printed and swallowed, so the caller's add still proceeds after a failed delete,
	 * which can leave old and new rows side by side.
	 */
	private void deleteBasedOnCriteria (Criteria criteria){
		try {
			DataAccess.delete(criteria);
			if (NmsUtil.getServerRole() == 2) {
				MonitorNotifier.sendDeleteCriteria(criteria, 318, 1);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
