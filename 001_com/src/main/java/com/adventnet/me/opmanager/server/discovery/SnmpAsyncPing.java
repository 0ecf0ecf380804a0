package com.adventnet.me.opmanager.server.discovery;

import java.util.Iterator;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.nms.netwatch.DiscoveryAPI;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.snmp.beans.SnmpTarget;
import com.adventnet.snmp.snmp2.SnmpPDU;
import com.adventnet.snmp.snmp2.SnmpVarBind;

/**
 * Asks a host for its system details over SNMP (sysDescr, sysObjectID, sysName and the IP forwarding
 * flag, in that order) with each of the discovery's SNMP credentials in turn. The first credential
 * that gets an answer hands the response to NetworkDiscovery.processSnmp; a host that answers none
 * goes to the non-SNMP handling (addNonSnmpTempList).
 */
public class SnmpAsyncPing
{
	private static final String[] SYSTEM_OIDS = {".1.3.6.1.2.1.1.1.0", ".1.3.6.1.2.1.1.2.0", ".1.3.6.1.2.1.1.5.0", ".1.3.6.1.2.1.4.1.0"};

	private NetworkDiscovery networkDiscovery = null;

	public SnmpAsyncPing(NetworkDiscovery networkDiscovery)
	{
		this.networkDiscovery = networkDiscovery;
	}

	public void getRequiredSystemDetails(String hostIP, DataObject snmpCredentials, int timeout, int retries) throws Exception
	{
		Iterator credItr = snmpCredentials.getRows("CredentialManager");
		while(credItr.hasNext())
		{
			Row credManagerRow = (Row) credItr.next();
			Criteria byID = new Criteria(new Column("SNMPV3CREDENTIALDETAILS", "CREDENTIALID"), credManagerRow.get("CREDENTIALID"), QueryConstants.EQUAL);
			Row v3Row = snmpCredentials.containsTable("SNMPV3CREDENTIALDETAILS") ? snmpCredentials.getRow("SNMPV3CREDENTIALDETAILS", byID) : null;
			if(v3Row != null)
			{
				if(sendRequest(hostIP, v3Row, 3, timeout, retries))
				{
					return;
				}
				continue;
			}
			byID = new Criteria(new Column("SnmpCredentialDetails", "CREDENTIALID"), credManagerRow.get("CREDENTIALID"), QueryConstants.EQUAL);
			Row v1v2Row = snmpCredentials.containsTable("SnmpCredentialDetails") ? snmpCredentials.getRow("SnmpCredentialDetails", byID) : null;
			// A v1/v2 credential is tried as v2c first, then as v1.
			if(v1v2Row != null && (sendRequest(hostIP, v1v2Row, 1, timeout, retries) || sendRequest(hostIP, v1v2Row, 0, timeout, retries)))
			{
				return;
			}
		}
		DiscoveryAPI.println(4, "SnmpAsyncPing: " + hostIP + " answers none of the SNMP credentials");
		networkDiscovery.addNonSnmpTempList(hostIP);
	}

	// One GET of the system OIDs with the credential; true when the host answered (and the answer was handed on).
	private boolean sendRequest(String hostIP, Row credentialRow, int version, int timeout, int retries)
	{
		SnmpTarget target = new SnmpTarget();
		try
		{
			target.setTargetHost(hostIP);
			target.setTargetPort(((Number) credentialRow.get("PORT")).intValue());
			target.setSnmpVersion(version);
			if(version == 3)
			{
				target.setPrincipal((String) credentialRow.get("USERNAME"));
				target.setContextName((String) credentialRow.get("CONTEXTNAME"));
			}
			else
			{
				target.setCommunity((String) credentialRow.get("READCOMMUNITY"));
			}
			target.setTimeout(timeout);
			target.setRetries(retries);
			target.setObjectIDList(SYSTEM_OIDS);
			SnmpVarBind[] varBinds = target.snmpGetVariableBindings();
			if(varBinds == null || varBinds.length < SYSTEM_OIDS.length)
			{
				DiscoveryAPI.println(4, "SnmpAsyncPing: no SNMP v" + (version == 0 ? "1" : version == 1 ? "2c" : "3") + " answer from " + hostIP + ": " + target.getErrorString());
				return false;
			}
			SnmpPDU pdu = new SnmpPDU();
			pdu.setVersion(version);
			pdu.setRemoteHost(hostIP);
			for(int i = 0; i < varBinds.length; i++)
			{
				pdu.addVariableBinding(varBinds[i]);
			}
			networkDiscovery.processSnmp(hostIP, pdu, credentialRow);
			return true;
		}
		catch(Exception e)
		{
			DiscoveryAPI.println(4, "SnmpAsyncPing: SNMP request to " + hostIP + " failed: " + e);
			return false;
		}
		finally
		{
			target.releaseResources();
		}
	}
}
