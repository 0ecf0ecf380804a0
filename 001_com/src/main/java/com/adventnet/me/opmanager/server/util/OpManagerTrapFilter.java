/*
 * Decodes the string varbinds of incoming SNMP traps again using the character encoding configured
 * on the sending device. applyTrapFilter finds that device through the topology API, replaces each
 * OCTET STRING varbind in the PDU with one built from the decoded text, and returns the same PDU.
 * When no device is found, the PDU passes through unchanged.
 */
package com.adventnet.me.opmanager.server.util;

import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.eventdb.TrapFilter;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsLogMgr;
import com.adventnet.snmp.snmp2.SnmpException;
import com.adventnet.snmp.snmp2.SnmpPDU;
import com.adventnet.snmp.snmp2.SnmpString;
import com.adventnet.snmp.snmp2.SnmpVar;
import com.me.opmanager.extranet.utils.server.NmsWrapperUtil;

import java.io.UnsupportedEncodingException;

public class OpManagerTrapFilter implements TrapFilter{
	TopoAPI tApi=null;
	public OpManagerTrapFilter(){
		tApi=NmsWrapperUtil.getTopoAPI();
		NmsLogMgr.EVENTUSER.log("OpManagerTRAPFILTER : Trap Filter instantiated",4); 
	}	
	public Object applyTrapFilter(SnmpPDU pdu){
		NmsLogMgr.EVENTUSER.log("OpManagerTRAPFILTER : HOSTNAME = "+pdu.getRemoteHost()+" AgentAddr :"+pdu.getAgentAddr(),4);
		OpManagerObject omObject=null;
		try{
			// Version 0 (SNMPv1) traps carry an agent address, so the device is looked up by that
			// IP. For other versions the agent address is used when present and the remote host
			// name otherwise. A failed lookup is logged and leaves omObject null.
			if(pdu.getVersion() == 0)
				omObject=(OpManagerObject)tApi.getByName(tApi.getNodeNameByIP(pdu.getAgentAddr()));
			else{
				String agentAddr = pdu.getAgentAddr();
				if(agentAddr != null)
						omObject=(OpManagerObject)tApi.getByName(tApi.getNodeNameByIP(pdu.getAgentAddr()));
				else
						omObject=(OpManagerObject)tApi.getByName(pdu.getRemoteHost());
			}
			}
			catch(Exception e){
				OpManagerLogger.printLog(4,e);
			}
		if(omObject!=null){
			String encoding=omObject.getEncoding();
			NmsLogMgr.EVENTUSER.log("OpManagerTRAPFILTER : ENCODING = "+encoding,4); 
			int varbindSize=pdu.getVariableBindings().size();
			NmsLogMgr.EVENTUSER.log("OpManagerTRAPFILTER : VARBIND SIZE = "+varbindSize,4); 
			for(int i=0;i<varbindSize;i++){	
				try{
					SnmpVar var=pdu.getVariable(i);
					NmsLogMgr.EVENTUSER.log("OpManagerTRAPFILTER : BEFORE ENCODING : VALUE  = "+var.toString(),4); 
					// Type 4 is the OCTET STRING tag. Its raw bytes are decoded with the device
					// encoding, and a new variable built from that text replaces the old one at
					// index i. An unknown encoding name throws UnsupportedEncodingException, which
					// is logged; that varbind keeps its old value while the remaining varbinds are
					// still processed.
					if( var.getType()== 4){
						String value=new String(var.toBytes(),encoding);
						NmsLogMgr.EVENTUSER.log("OpManagerTRAPFILTER :AFTER ENCODING : VALUE  = "+value,4); 
						SnmpString string=(SnmpString)var;
						string.enc=encoding;
						NmsLogMgr.EVENTUSER.log("OpManagerTRAPFILTER : ENCODING IS SET",4); 
						SnmpVar newVar=SnmpVar.createVariable(value,var.getType());
						NmsLogMgr.EVENTUSER.log("OpManagerTRAPFILTER : NEW SNMPVAR : VALUE  = "+newVar,4);
						pdu.setVariable(i,newVar);
					}
				}
				catch(SnmpException snmpEx){
					OpManagerLogger.printLog(4,snmpEx);
				}
				catch(UnsupportedEncodingException usee){
					OpManagerLogger.printLog(4,usee);
				}
			}
		return pdu;
		}
	return pdu;
	}
}
