/*
 * Listens to topology notifications and reports newly seen networks to the OpUtils side.
 * getInstance lazily creates one observer, whose constructor registers it with the topology API
 * and fills the event-name tables. Each update call passes the event to
 * sendDeviceDetailsToOpUtils. When the event's new managed object is a Network, that method sends
 * the network's address and netmask to PluginUtil.addSubnetAsDiscovered.
 */
package com.adventnet.oputils;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.netutils.fw.plugin.PluginUtil;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.Network;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.topodb.TopoActionListener;
import com.adventnet.nms.topodb.TopoNotificationEvent;
import com.adventnet.nms.util.NmsUtil;
import com.me.opmanager.extranet.utils.server.NmsWrapperUtil;

import java.rmi.RemoteException;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

public class PluginTopoObserver implements TopoActionListener {
    /**
     * Set once by getInstance; the constructor registers the object as a listener, so a second
     * instance would register again.
     */
    private static PluginTopoObserver handle = null;
    /**
     * Static and looked up in the constructor only while still null.
     */
    private static TopoAPI topoAPI = null;
    public static final String PLUGIN_OPUTILS = "OPUTILS";    
        
    /**
     * Only "Added" is listed for OPUTILS; it is stored in eventsToHandle under that key.
     */
    private String[] opUtilsEventsToHandle = new String[]{"Added"};
       
    private  HashMap<String,String[]> eventsToHandle = new HashMap<String,String[]>();
    
    /**
     * Maps a topology update type to a device event name; the four update kinds all become
     * DEVICE_UPDATED.
     */
    private HashMap deviceEventMap = new HashMap();
    
    /**
     * The same mapping for interfaces, with names ending in INTERFACE_ADDED, INTERFACE_DELETED or
     * INTERFACE_UPDATED.
     */
    private HashMap intfEventMap = new HashMap();

    /**
     * Synchronized so that two first calls at the same moment cannot build and register two
     * observers.
     */
    public static synchronized PluginTopoObserver getInstance() {

        if (handle == null) {

            System.out.println("PluginTopoObserver() getInstance");
            handle = new PluginTopoObserver();
        }
        return handle;
    }


    private PluginTopoObserver() {

        OpManagerLogger.printLog(4, "PluginTopoObserver :  constructor");        
        NmsWrapperUtil.registerWithTopoAPI(this);
        if(topoAPI == null){            
            topoAPI = (TopoAPI) NmsUtil.getAPI("TopoAPI");
        }        
        
        deviceEventMap.put("Added", "DEVICE_ADDED");
        deviceEventMap.put("Deleted", "DEVICE_DELETED");
        deviceEventMap.put("Status Update", "DEVICE_UPDATED");
        deviceEventMap.put("IpAddress Update", "DEVICE_UPDATED");
        deviceEventMap.put("Manage Update", "DEVICE_UPDATED");
        deviceEventMap.put("Property Update", "DEVICE_UPDATED");
        
        intfEventMap.put("Added", "INTERFACE_ADDED");
        intfEventMap.put("Deleted", "INTERFACE_DELETED");
        intfEventMap.put("Status Update", "INTERFACE_UPDATED");
        intfEventMap.put("IpAddress Update", "INTERFACE_UPDATED");
        intfEventMap.put("Manage Update", "INTERFACE_UPDATED");
        intfEventMap.put("Property Update", "INTERFACE_UPDATED");

        eventsToHandle.put(PLUGIN_OPUTILS, opUtilsEventsToHandle);        
    }

    @Override
    public void update(TopoNotificationEvent tne) throws RemoteException{
        sendDeviceDetailsToOpUtils(tne);        
    }
    
    /**
     * A null event and any object that is not a Network are ignored. Any exception is printed and
     * swallowed.
     */
    private void sendDeviceDetailsToOpUtils(TopoNotificationEvent tne){

        try{
            if(tne != null){
                
                OpManagerLogger.printLog(4,"sendDeviceDetailsToOpUtils()  getClass: " + ((Object) tne).getClass());
                ManagedObject mo = tne.getNewManagedObject();
                tne.getUpdateType();
    
                if(mo != null && mo instanceof Network){
                    
                        //Get Device details
                        OpManagerLogger.printLog(4,"sendDeviceDetailsToOpUtils() ((Network)mo).getIpAddress() : " + ((Network)mo).getIpAddress());
                        PluginUtil p = new PluginUtil();
                        // A topology callback has no servlet request, so null is passed in its
                        // place.
                        p.addSubnetAsDiscovered(((Network)mo).getIpAddress(), ((Network)mo).getNetmask(), (HttpServletRequest)null);    
                    }
            }
        } catch(Exception ex){
            ex.printStackTrace();
        }
    }
}
