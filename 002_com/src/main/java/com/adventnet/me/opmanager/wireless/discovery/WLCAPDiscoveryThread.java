/*
 * Discovers the access points a wireless controller reports and adds each new one as a managed
 * object. For each AP instance (the AP MAC in dotted decimal), run polls the AP's template
 * properties over SNMP from the controller and builds an object name. It skips APs that already
 * exist and otherwise creates and saves the AP, then runs SSID discovery for it. run must load
 * apPropOIDs before pollAndFillProperties is used. An AP counter held by WLCAPDiscovery caps the
 * number of APs added, and it is checked both before polling and again just before each add.
 */
package com.adventnet.me.opmanager.wireless.discovery;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.me.opmanager.wireless.utils.WLCOIDCacheUtils;
import com.adventnet.me.opmanager.wireless.utils.WLCOIDProps;
import com.adventnet.me.opmanager.wireless.utils.WLCPropertyPollOIDs;
import com.adventnet.me.opmanager.wireless.utils.WLCSNMPUtils;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.SnmpNode;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.snmp.beans.SnmpTarget;
import com.adventnet.snmp.snmp2.SnmpOID;
import com.adventnet.snmp.snmp2.SnmpVarBind;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class WLCAPDiscoveryThread implements Runnable {

    /**
     * Used as a set of instances dropped because a non-nullable property came back empty;
     * addDataToSave ignores any later value for them.
     */
    private Map<String,String> removedInstance = new HashMap<>();
    /**
     * Collected property values keyed by instance string; each entry gathers one value per
     * property name.
     */
    private Map<String,WLCDiscoverdData> dataToSave = new HashMap();
    /**
     * AP instances to process, each the AP MAC in dotted decimal, stored as MACINDECIMAL and
     * appended to every polled OID.
     */
    private List<String> instanceData = new ArrayList<>();
    private ManagedObject wlcManagedObject;
    private String apTemplateName;
    private WLCPropertyPollOIDs apPropOIDs;
    private WLCSNMPUtils wlcsnmpUtils;

    public WLCAPDiscoveryThread(List<String> instanceData, ManagedObject wlcMo, String apTemplateName) {
        this.instanceData = instanceData;
        this.wlcManagedObject = wlcMo;
        this.apTemplateName = apTemplateName;
        wlcsnmpUtils = WLCSNMPUtils.getInstance();
    }

    @Override
    public void run() {
        try {
            // Loaded here rather than in the constructor, so pollAndFillProperties only works once
            // run has passed this line.
            apPropOIDs = WLCOIDCacheUtils.getInstance().getAPPropOIDs(apTemplateName);

            for (String instance : instanceData) {

                // Checked before polling so no SNMP requests are made once the cap is hit; return
                // ends the whole batch, not just this instance.
                if (WLCAPDiscovery.isAPMaxCountReached()) {
                    OpManagerLogger.WIRELESS_OUT.log("WLCAPDiscoveryThread.run : Maximum count reached for Access points", 1);
                    return;
                }

                long timeStart = System.currentTimeMillis();
                Properties apProperties = new Properties();

                // A property whose polled value is null or "NULL" is left out, so displayName and
                // ipAddress can be null below.
                pollAndFillProperties(apProperties, instance);

                String moName = getAccessPointName(instance);
                String displayName = apProperties.getProperty("APNAME");
                String ipAddress = apProperties.getProperty("IPADDRESS");

                // Existence is checked by both name and IP, and an existing AP is skipped without
                // touching the counter.
                if (WLCTopoUtil.getInstance().isAPExist(moName, ipAddress)) {
                    OpManagerLogger.WIRELESS_OUT.log("WLCAPDiscoveryThread.run : Managedobject already exists for IPAddress: " + ipAddress + ", MOName: " + moName + ", DisplayName: " + displayName, 1);
                    continue;
                }

                // Rechecked after polling, so an AP is counted and added only while the cap still
                // has room at this point.
                if (WLCAPDiscovery.isAPMaxCountReached()) {
                    OpManagerLogger.WIRELESS_OUT.log("WLCAPDiscoveryThread.run : Maximum count reached for Access points", 1);
                    return;
                }
                // Counted before the object is saved, so a failure in createAndSaveAPMO still uses
                // up one slot.
                WLCAPDiscovery.increamentAndGetAPCount();

                // These fixed properties are set after polling, so they overwrite any polled
                // property with the same name.
                apProperties.setProperty("OBJECTTYPE", "APObject");
                OpManagerLogger.WIRELESS_OUT.log("WirelessAPDiscovery.run : MO not available : " + moName, 4);
                apProperties.setProperty("NAME", moName);
                apProperties.setProperty("REPORTSERVER", wlcManagedObject.getName());
                apProperties.setProperty("MACINDECIMAL", instance);
                apProperties.setProperty("APTEMPLATE", apTemplateName);

                WLCTopoUtil.getInstance().createAndSaveAPMO(wlcManagedObject.getName(), apProperties);

                // SSID discovery runs inline for each new AP after its object is saved; it finds
                // the controller again through the AP name.
                WLCAPSSIDDiscovery ssidDiscovery = new WLCAPSSIDDiscovery(moName, instance);
                ssidDiscovery.pollAndStoreData();
                OpManagerLogger.WIRELESS_OUT.log("WirelessAPDiscovery.run : Time taken to add object : " + (System.currentTimeMillis() - timeStart) + ", AP Properties : " + apProperties, 4);
            }
        } catch (Exception e) {
            // Any exception ends the loop, so the remaining instances of this batch are not
            // discovered.
            e.printStackTrace();
        }
    }

    /**
     * replaceFirst takes a regex and "." matches any character, so the first character of the
     * instance is dropped whatever it is; e.g. controller "wlc1" and instance ".0.26.161" give
     * "ap-wlc1-0.26.161".
     */
    private String getAccessPointName(String instance) {
        return getAccessPointNamePrefix()+wlcManagedObject.getName()+"-"+ instance.replaceFirst(".", "");
    }

    public static String getAccessPointNamePrefix() {
        return "ap-";
    }

    /**
     * Fills apProps from two kinds of template OIDs, each formed by appending macInDecimal:
     * single-valued ones are fetched together in one GET, and multi-valued ones are walked with
     * GETBULK and joined with commas.
     */
    private void pollAndFillProperties(Properties apProps, String macInDecimal) {
        List<WLCOIDProps> oidProps = apPropOIDs.getSingleOidProps();
        if (!oidProps.isEmpty()) {
            SnmpTarget target = wlcsnmpUtils.getSnmpTarget((SnmpNode) wlcManagedObject);
            String[] oids = new String[oidProps.size()];
            for (int i = 0; i < oidProps.size(); i++) {
                oids[i] = oidProps.get(i).getOID() + macInDecimal;
            }
            target.setObjectIDList(oids);
            SnmpVarBind[] result = target.snmpGetVariableBindings();
            if (result != null) {
                for (int i = 0; i < oids.length; i++) {
                    // result follows the order of oids, which follows oidProps, so index i pairs
                    // each varbind with its property definition.
                    String value = wlcsnmpUtils.convertVarBind(result[i], oidProps.get(i).getInstanceConvert(),macInDecimal);
                    if (value != null && !value.equals("NULL")) {
                        apProps.put(oidProps.get(i).getPropertyName(), NmsUtil.removeUnwantedChars(value));
                    }
                }
            }
            target.releaseResources();
        }
            
        // Walk each multi-valued OID and store its values as a comma separated list
        oidProps = apPropOIDs.getMultipleOidProps();
        for (int j = 0; j < oidProps.size(); j++) {
	      SnmpTarget target = wlcsnmpUtils.getSnmpTarget((SnmpNode) wlcManagedObject);
	      String oid = oidProps.get(j).getOID() + macInDecimal;
	      target.setObjectID(oid);
      	      String comaSeparatedVal = "";
           // Each pass fetches up to four rows after the current OID; the walk ends once a row
           // falls outside the subtree or the request fails.
           while (true) {
               	   boolean isInSubTree = true;
	           target.setMaxRepetitions(4);
	           SnmpVarBind[][] varBinds = target.snmpGetBulkVariableBindings();
	           if (varBinds != null && target.getErrorCode() == 0){
                           // Only column 0 is read since one OID was requested; the last row
                           // decides whether the walk must go on.
                           SnmpVarBind lastVarBind = varBinds[varBinds.length - 1][0];
			   if (lastVarBind.getErrindex() == 0) {
				   SnmpOID lastOID = varBinds[varBinds.length - 1][0].getObjectID();
				   // Every row is still inside the subtree, so all values are appended and the
				   // next request starts from the last OID.
				   if (SnmpTarget.isInSubTree(new SnmpOID(oid), lastOID)) {
                                       for (int i = 0; i < varBinds.length; i++) {
                                         comaSeparatedVal = comaSeparatedVal + varBinds[i][0].getVariable().toString() + ",";
                                       }
			       target.setObjectID(lastOID.toString());
                            	   continue;
                             } else {
				        // The walk has left the subtree: rows are appended up to the first one
				        // outside it, then the property is stored.
				        for(int i = 0; i < varBinds.length; i++) {
					  if(!SnmpTarget.isInSubTree(new SnmpOID(oid), varBinds[i][0].getObjectID())) {
						isInSubTree  = false;
						break;
					  }
					  comaSeparatedVal = comaSeparatedVal + varBinds[i][0].getVariable().toString() + ",";
				    }	
			     }
			  } else {
				for(int i = 0; i < varBinds.length; i++) {
					if(!SnmpTarget.isInSubTree(new SnmpOID(oid), varBinds[i][0].getObjectID())) {
						isInSubTree  = false;
						break;
					  }
					comaSeparatedVal = comaSeparatedVal + varBinds[i][0].getVariable().toString() + ",";
				   }	
			   }
              	    } else {  
			OpManagerLogger.WIRELESS_OUT.log("WLCAPDiscoveryThread.pollAndFillProperties :  multiple oidtype property: Return 1." + comaSeparatedVal + " .Error : " + target.getErrorString(), 4);
			isInSubTree = false;
              	    }
		if(!isInSubTree) {
                       	// Removes the trailing comma: values 1 and 6 build "1,6," and store "1,6";
                       	// with no values the empty string is stored.
                       	apProps.put(oidProps.get(j).getPropertyName(), comaSeparatedVal.replaceFirst(".$",""));
                       	target.releaseResources();
                       	break;
		}
	    } 
       }
    }

    /**
     * Converts the varbind, passing its own OID string as the instance when a conversion type is
     * set, then hands the value to addDataToSave.
     */
    private void manipulateVarBind(SnmpVarBind varbind, WLCOIDProps oidProps, String instance) {
        String convertType = oidProps.getInstanceConvert();
        WLCSNMPUtils wlcsnmpUtils = WLCSNMPUtils.getInstance();
        if (convertType != null) {
            String value = wlcsnmpUtils.convertVarBind(varbind, convertType, varbind.getObjectID().toString());
            addDataToSave(value, oidProps, instance);
        } else {
            String value = wlcsnmpUtils.convertVarBind(varbind, null, null);
            addDataToSave(value, oidProps, instance);
        }
    }

    /**
     * A null or "NULL" value for a property whose nullable flag is "false" discards everything
     * gathered for that instance and blocks its later values; a nullable null value is stored as
     * the text "null".
     */
    private void addDataToSave(Object valueToSave, WLCOIDProps oidProps, String instance) {
        
        if (removedInstance.containsKey(instance)) {
            return;
        }
        
        if ((valueToSave == null || valueToSave.equals("NULL")) && oidProps.getNullable().equals("false")) {
            removeInsFormDataToSave(instance);
            return;
        }

        WLCDiscoverdData discoveredClientData = dataToSave.get(instance);
        if (discoveredClientData == null) {
            discoveredClientData = new WLCDiscoverdData(instance);
        }
        discoveredClientData.put(oidProps.getPropertyName(), valueToSave + "");
        dataToSave.put(instance, discoveredClientData);
    }

    private void removeInsFormDataToSave(String instance) {
        OpManagerLogger.WIRELESS_OUT.log("DiscoveryThread : removeInsFormDataToSave: instance " + instance, 4);
        dataToSave.remove(instance);
        removedInstance.put(instance, instance);
    }
}
