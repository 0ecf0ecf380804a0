/*
 * Adds a discovered device or interface to the logical group whose ID is the action's DT id, once
 * its rule set has evaluated true. update looks the group up in OpmanagerLogicalGroupCache. It
 * stops if the group is absent, disabled or already holds the object. Otherwise it writes the
 * membership to the map and alert tables and both caches, then refreshes the group's status and
 * state. Device additions also re-associate maintenance elements through APIUtil.
 */
package com.calvodex.opmanager.server.re.discovery;

import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.util.LogicalGroupUtil;
import com.adventnet.me.opmanager.server.util.OpmanagerLogicalGroupCache;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.nms.topodb.SnmpInterface;
import com.calvodex.opmanager.server.re.actions.ActionObject;
import com.calvodex.opmanager.server.re.rules.RuleSetResultObserver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Observable;
import java.util.Properties;

public class LogicalGroupDiscoveryActionObsever implements RuleSetResultObserver {
    public HashMap interfaceList ;
    public HashMap deviceList ;

    public void update(Observable obs, Object obj) {
      ActionObject actionObject = (ActionObject)obj;
      // The cast sits before the try, so a DT id that is not a Long throws to the caller instead
      // of being printed.
      long groupID = ((Long) actionObject.getDTId()).longValue();
      try {
        if (!actionObject.getRSEvalResult()) {
          return;
        }

        Properties groupProps = (Properties) OpmanagerLogicalGroupCache.getInstance().getObject(new Long(groupID));
        if (groupProps == null || groupProps.isEmpty()) {
          return;
        }
        boolean isEnabled = ( ((Boolean)groupProps.get("isEnabled")).booleanValue() );
        if(isEnabled) {
            String groupType = (String) groupProps.get("groupType") ;
            long moid = 0 ;
            String moName = "" ;
            // Members sit under the key named by groupType, so a "device" group keeps its MO IDs
            // under "device".
            ArrayList groupMemberMoIDList = (ArrayList) groupProps.get(groupType);
            String groupName = (String) groupProps.get("groupName");
            // Any groupType other than "device" is treated as an interface group, using the
            // target's SnmpInterface.
            if(groupType.equals("device")){
                    OpManagerObject opmObject = actionObject.getTarget().getOpManagerObject();
                    moid = opmObject.getMoID();
                    moName = opmObject.getName();
                   // moid is boxed to a Long for contains, so the list must hold Long values for
                   // an existing member to be recognised.
                   if(groupMemberMoIDList.contains(moid) && !groupMemberMoIDList.isEmpty() ){
                       return ;
                   }
                    // Tables are written first, then both caches are updated, and only then are
                    // status and state recomputed from the name and category.
                    LogicalGroupUtil.getInstance().adddeviceToMapTable(moid,groupID);
                    LogicalGroupUtil.getInstance().addToAlertTable(groupID,moid);
                    OpmanagerLogicalGroupCache.getInstance().addMOvsGroupIDCache(moName,groupID);
                    OpmanagerLogicalGroupCache.getInstance().addMoToGroupPropsCache(moid ,moName,groupID);
                    LogicalGroupUtil.getInstance().updateStatusOfAGroup(moName, opmObject.getCategory());
                    LogicalGroupUtil.getInstance().updateGroupState(moName,opmObject.getCategory());

                    // Describes a group-filter update with nothing removed; isDiscGroupObserver
                    // marks the call as coming from this observer.
                    Properties dtgrpProps = new Properties();

                    dtgrpProps.setProperty("filterType",  "GROUP");
                    dtgrpProps.setProperty("isGroupUpdate","true");
                    dtgrpProps.setProperty("selectedLogicalGroups", groupName);
                    dtgrpProps.setProperty("logicalGroupID", String.valueOf(groupID));
                    dtgrpProps.setProperty("groupType",  groupType);
                    dtgrpProps.put("removedElements", new ArrayList());
                    dtgrpProps.setProperty("isDiscGroupObserver","true");

                    APIUtil.getInstance().associateMaintenanceElements(dtgrpProps);


                }
                else{
                    SnmpInterface si = actionObject.getTarget().getSnmpInterface();
                    moid = si.getMoID();
                    moName = si.getName();
                    if(groupMemberMoIDList.contains(moid)&& !groupMemberMoIDList.isEmpty() ){
                         return ;
                     }
                     LogicalGroupUtil.getInstance().addInterfaceToMapTable(moid,groupID);
                     LogicalGroupUtil.getInstance().addToAlertTable(groupID,moid);
                     OpmanagerLogicalGroupCache.getInstance().addMOvsGroupIDCache(moName,groupID);
                     OpmanagerLogicalGroupCache.getInstance().addMoToGroupPropsCache(moid ,moName,groupID);
                     LogicalGroupUtil.getInstance().updateStatusOfAGroup(moName);
                     LogicalGroupUtil.getInstance().updateGroupState(moName);
                }
        }
       return ;

        }catch(Exception e){
           // A failed cast or a missing member list lands here and is only printed; steps that
           // already ran are not undone.
           e.printStackTrace();
       }
    }
}
