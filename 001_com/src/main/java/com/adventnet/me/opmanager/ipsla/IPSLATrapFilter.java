/*
 * Turns an incoming SNMP trap into a set of properties and schedules a task with them.
 * applyTrapFilter reads the agent's host name and the value and last OID component of varbind 0.
 * It then merges these with the keys getMessageData builds by scanning every varbind for known OID
 * prefixes. The merged Properties go into an IPSLATriggerAction, which is scheduled on IPSLAUtil's
 * scheduler, and the trap object is returned unchanged.
 */
package com.adventnet.me.opmanager.ipsla;

import com.adventnet.nms.eventdb.TrapFilter;
import com.adventnet.nms.util.WatchUtil;
import com.adventnet.snmp.snmp2.SnmpPDU;
import com.adventnet.snmp.snmp2.SnmpVarBind;

import java.util.Properties;
import java.util.Vector;

public class IPSLATrapFilter implements TrapFilter {

    
    public Object applyTrapFilter(SnmpPDU trap) {
        
        String hostName = WatchUtil.getDNSName(trap.getAgentAddr());
        // Target and operation ID both come from varbind 0, not from the list scanned in
        // getMessageData.
        String target = (trap.getVariable(0)).toString();
        String targetStr = (trap.getObjectID(0)).toString();
        Vector varBinds = trap.getVariableBindings();
        Properties trapProps = getMessageData(varBinds);
        // Keeps the text after the last dot, e.g. ".1.2.3.12" gives "12"; with no dot, lastIndexOf
        // returns -1 and the whole string is kept.
        String oprnId = targetStr.substring(targetStr.lastIndexOf(".")+1);
        
        // Set after getMessageData returns, so these three keys sit beside its five in the same
        // Properties.
        trapProps.setProperty("Agent", hostName);
        trapProps.setProperty("Target",target);
        trapProps.setProperty("OperationID", oprnId);
        
        startSchedule(trapProps);
        return trap;
        
    }

    
    private void startSchedule(Properties trapProps) {
        
        IPSLATriggerAction ipslaTrig = new IPSLATriggerAction(trapProps);
        
        // The current time is passed as the start, so no delay is requested for the action.
        IPSLAUtil.getInstance().getScheduler().scheduleTask(ipslaTrig, System.currentTimeMillis());
    }
    
    private Properties  getMessageData(Vector varBinds) {
        
        // Empty-string defaults keep all five keys present in the result, since Properties, being
        // a Hashtable, rejects null values.
        String trapStatus ="";
        String trapType = "";
        String actualFallingThreshold = "";
        String actualRisingThreshold = "";
        String presentReactValue = "";
        Properties trapProps = new  Properties();
        // A matching varbind overwrites the value from an earlier one, so when several varbinds
        // match, the last one in the vector decides.
        for (int i = 0; i < varBinds.size(); i++) {
            SnmpVarBind varBind = (SnmpVarBind)varBinds.get(i);
            varBind.toTagString();
            String oid = varBind.getObjectID().toString();  
            String value = varBind.getVariable().toString();
            
            if(oid.startsWith(".1.3.6.1.4.1.9.9.42.1.2.9.1.7"))
            {             
                trapStatus = value;
                trapType="3";
            }
            
            // Basic trap Format
            if(oid.startsWith(".1.3.6.1.4.1.9.9.42.1.2.9.1.5"))
            {
                trapStatus = value;
                trapType = "1";
            }
            if(oid.startsWith(".1.3.6.1.4.1.9.9.42.1.2.9.1.6"))
            {
                trapStatus = value;
                trapType = "2";
            }
            if(oid.startsWith(".1.3.6.1.4.1.9.9.42.1.2.19.1.2"))
            {
                // Maps the varbind value to a trap type, e.g. "8" gives "1" and "28" gives "7";
                // any other value leaves trapType as an earlier varbind set it, or empty.
                if(value.equals("4"))
                    trapType = "4";
                if(value.equals("1"))
                    trapType = "3";
                if(value.equals("7"))
                    trapType = "2";
                if(value.equals("8"))
                    trapType = "1";
                if(value.equals("2"))
                    trapType = "5";
                if(value.equals("6"))
                    trapType = "6";
                if(value.equals("28"))
                    trapType = "7";
                
            }
            if(oid.startsWith(".1.3.6.1.4.1.9.9.42.1.2.19.1.10"))
            {
                trapStatus = value;
            }
            if(oid.startsWith(".1.3.6.1.4.1.9.9.42.1.2.19.1.9"))
            {
                presentReactValue = value;
            }
            if(oid.startsWith(".1.3.6.1.4.1.9.9.42.1.2.19.1.5"))
            {
                actualRisingThreshold = value;
            }
            if(oid.startsWith(".1.3.6.1.4.1.9.9.42.1.2.19.1.6"))
            {
                actualFallingThreshold = value;
            }
        }
        trapProps.setProperty("actualFallingThreshold", actualFallingThreshold);
        trapProps.setProperty("actualRisingThreshold", actualRisingThreshold);
        trapProps.setProperty("presentReactValue", presentReactValue);
        trapProps.setProperty("Trap", trapType);
        trapProps.setProperty("Status", trapStatus);
        return trapProps;
        
    }

    
}
