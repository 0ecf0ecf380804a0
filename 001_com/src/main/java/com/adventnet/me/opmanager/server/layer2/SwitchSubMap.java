/*
 * Works out which switches are wired to one named switch, and creates or deletes the business-view
 * map entry for that switch. The constructor looks up TopoAPI and MapAPI, and createMap and
 * deleteMap use those handles for a map whose key is the name plus "_bview.netmap".
 * getSwitchToswitchConnectivity builds the SwitchLink list and records every switch it touches in
 * deviceList. For that reason, getConnectedSwitchList returns only what earlier connectivity calls
 * have gathered.
 */
package com.adventnet.me.opmanager.server.layer2;

import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.mapdb.MapAPI;
import com.adventnet.nms.topodb.ManagedGroupObject;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsLogMgr;
import com.adventnet.nms.util.NmsUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * This class represents a Layer2 device (switch) submap.
 * Created to handle all operations on the sub-map of a particular L2 device (SWITCH)
 *
 */
public class SwitchSubMap
{
	private MapAPI mapi = null;
	private TopoAPI tapi = null;
	
	public String mapName = "";
	public String switchName = "";
	
	/**
	 * Insertion-ordered and free of duplicates; it is filled across calls and never cleared.
	 */
	private Set deviceList = null;
		
	/**
	 * Replaced on each connectivity call with the SNMP index to interface-name map of switchName.
	 */
	private Map indexVsIfName = null;
	
	public SwitchSubMap(String switchName, String mapName)
	{
		this.switchName = switchName;
		this.mapName = mapName;
		// A lookup failure is only logged, which leaves the API handle null; later calls then fail
		// inside their own catch blocks.
		try
		{
			if(tapi == null)
				tapi = (TopoAPI)NmsUtil.getAPI("TopoAPI");
			if(mapi == null)
				mapi = (MapAPI)OpManagerServerUtil.getAPI("MapAPI");
			OpManagerLogger.printLog(4, "Initialized SwitchSubMap ");
		}
		catch(Exception ex)
		{
			OpManagerLogger.printErr(4, "Problem in initializing SwitchSubMap", ex);
		}
		deviceList = new LinkedHashSet();
	}
	
	public void createMap(String mapName)
	{
		try
		{
			OpManagerLogger.printLog(4, "Create Map called");
			// The same suffix is appended in deleteMap, so both methods address one map key.
			String mapNameKey = mapName+"_bview.netmap";
			if (!mapi.doesTheMapExist(mapNameKey))
			{
				OpManagerLogger.printLog(4, "Going to create the layer 2 map");
				Properties mapProps = new Properties();
				mapProps.setProperty("label",mapName);
				mapProps.setProperty("topology","grid");
				mapProps.setProperty("parentNode", "BusinessView.netmap");
				mapProps.setProperty("currentTopology", "grid");
				mapProps.setProperty("backgroundColor","255,255,255");
				mapProps.setProperty("imageName","null");
				mapProps.setProperty("menuName", "businessview_mapmenu");
				mapProps.setProperty("anchored", "false");
				
				mapProps.setProperty("treeIconFileName", "/../images/treeIcons/tree_business_view.png");
				mapProps.setProperty("mapSymbolRenderer", "com.adventnet.me.opmanager.client.util.ImageSymbolRendererImpl");
				mapProps.setProperty("mapLinkRenderer", "com.adventnet.me.opmanager.client.custommaps.CustomMapLinkRendererImpl");
				// Properties keeps one value per key, so this detailed grid string replaces the
				// plain "grid" set earlier.
				mapProps.setProperty("topology","grid(width=68;height=68;gapX=100;gapY=100;scroll=vertical;isPercentage=false;layer2=true)");
				mapProps.setProperty("autoPlacement", "true");
				mapProps.setProperty("isCustomMap", "true");
				mapi.addMap(mapNameKey, mapProps);
			}
			else
			{
				System.out.println("A Map With same mapName "+mapName+" already exists.");
			}
		}
		catch(Exception someexc)
		{
			NmsLogMgr.MAPERR.fail("In IpnetMapFilter ."+mapName+ " could not be created or already exists "+someexc, someexc);
		}
	}
	
	public void deleteMap()
	{
		try
		{
			// checkOut may return null, and then the map is deleted without touching the group
			// object.
			ManagedGroupObject grpObj = (ManagedGroupObject)tapi.checkOut(mapName+"_bv");
			if(grpObj != null)
			{
				String[] grps = new String[]{};
				grpObj.setGroupNames(grps);
				tapi.updateObject(grpObj, true, true);
			}
			// Reassigns the field, so mapName holds the full map key after this call.
			mapName = mapName+"_bview.netmap"; //No I18N
			mapi.deleteMap(mapName);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	public void updateSwitchLinkForRouterObjects(Map switchLinks)
	{
	}
		
	public List getSwitchToswitchConnectivity()
	{
		List links = new ArrayList();
		try
		{
			// A null or blank name returns an empty list and leaves deviceList unchanged.
			if(switchName == null || switchName.trim().equals(""))
			{
				return links;
			}
			// Added first so that the source switch leads the ordered device set.
			deviceList.add(switchName);
			Properties portIndexVsSwitchesProps = L2MapDBUtil.getInstance().getPortIndexToSwitchesConnectivityOfSwitch(switchName);
			indexVsIfName = L2MapDBUtil.getInstance().getSnmpIndexVsIfNameMap(switchName);
			
			if(portIndexVsSwitchesProps != null && !portIndexVsSwitchesProps.isEmpty())
			{
				Iterator ports = portIndexVsSwitchesProps.entrySet().iterator();
				while(ports.hasNext())
				{
					Map.Entry srcPortDetails = (Map.Entry)ports.next();
					String srcPortIndex = (String)srcPortDetails.getKey();
					List switches = (List)srcPortDetails.getValue();
					for(int i=0;i<switches.size();i++)
					{
						String destSwitch = (String)switches.get(i);
						// A link is kept only when the destination switch also reports a port that
						// leads back to this switch.
						Properties destSwitchProps = L2MapDBUtil.getInstance().getPortIndexToSwitchesConnectivityOfSwitch(destSwitch);
						if(destSwitchProps == null || destSwitchProps.isEmpty())
						{
							continue;
						}
						//looking for ports of the destination switch that lead back to this switch
						Enumeration destnPorts = destSwitchProps.keys();
						while(destnPorts.hasMoreElements())
						{
							String destPortIndex = (String)destnPorts.nextElement();
							List switches1 = (List)destSwitchProps.get(destPortIndex);
							if(!switches1.contains(switchName))
							{
								continue;
							}
							//found
							switches1.remove(switchName);
							// Searches the destination port's remaining switches for destSwitch; a
							// non-negative result ends the scan of this destination's ports
							// without a link.
							int result = java.util.Arrays.binarySearch(switches1.toArray(),switches.get(i));
							if(result>-1)
							{
								break;
							}
							String category = "Switch";
							String srcIntf = (String)indexVsIfName.get(srcPortIndex);
							// With no ifName, port "3" on switch "sw1" is named "IF-sw1-3"; the
							// destination side is always built this way.
							srcIntf=srcIntf==null? "IF-"+switchName+"-"+srcPortIndex:srcIntf;
							// One link is made for each destination port that points back, so two
							// such ports give two links.
							SwitchLink link = new SwitchLink(switchName, srcIntf, destSwitch, "IF-"+destSwitch+"-"+destPortIndex, category);
							deviceList.add(destSwitch);
							links.add(link);
						}
					}
				}
			}
		}
		catch(Exception ex)
		{
			// On failure, the links collected so far are still returned.
			ex.printStackTrace();
		}
		return links;
	}
	
	
	
	/**
	 * Linear search that returns the first cell whose mainName equals name, or null if there is
	 * none.
	 */
	public MapCell getCell(List symVec, String name)
    {
    	for(int i =0;i<symVec.size();i++)
    	{
    		MapCell itm = (MapCell)symVec.get(i);
    		if(itm.mainName.equals(name))
    		{
    			return itm;    		
    		}
    	}
    	return null;
    }
    
    /**
     * Returns the live set rather than a copy, so callers see later additions.
     */
    public Set getConnectedSwitchList(){
    	return deviceList;
    }
}
