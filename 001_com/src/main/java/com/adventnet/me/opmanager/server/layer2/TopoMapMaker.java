/*
 * Builds layer 2 network maps through a lazily created singleton that, on construction, reads the
 * stored polling interval, ensures two maps exist through MapAPI and loads a table of layout class
 * names from a properties file. Drawing a map clears its stored symbols and links, then merges
 * switch-to-switch, optional router-to-network, CDP and firewall links into one list. MapCell
 * walks that list from the seed device, and a TopoMapLayout picked by name places the symbols and
 * links. For "TopoMap.netmap" they are added directly; any other map also gets a group object, a
 * drill-down symbol on BusinessView.netmap and group membership on each device. Orphaned devices
 * can then be laid out in rows below the drawn symbols.
 */
package com.adventnet.me.opmanager.server.layer2;

import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.fe.common.NmsTreeAPI;
import com.adventnet.nms.fe.common.PanelTreeNode;
import com.adventnet.nms.mapdb.MapAPI;
import com.adventnet.nms.topodb.ManagedGroupObject;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsLogMgr;
import com.adventnet.nms.util.NmsUtil;

import java.io.File;
import java.io.FileInputStream;
import java.text.MessageFormat;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

/**
 * This class is used to initialize the necessary components 
 * related to building the layer2 map.
 * 
 */

public class TopoMapMaker
{

	/**
	 * Shared instance, built on the first getInstance call; the synchronized accessor keeps two
	 * concurrent first calls from each building one.
	 */
	private static TopoMapMaker updater = null;
	/**
	 * mapi and tapi are set in initialize and stay null if the lookups there throw; getMapProps
	 * and getMapObjects check mapi for null.
	 */
	private MapAPI mapi = null;
	private TopoAPI tapi = null;

	public static synchronized TopoMapMaker getInstance()
	{
		if (updater == null)
		{
			updater = new TopoMapMaker();
		}
		return updater;
	}

	/**
	 * The steps run in a fixed order: polling interval, deletion listener, initialize (which sets
	 * mapi before createNetworksMap uses it), then the layout table read by initTopoMapLayout.
	 */
	private TopoMapMaker()
	{
		OpManagerLogger.printLog(3, " Layer2Upadter started.. ");

		Map netMapDetails = L2MapDBUtil.getInstance().getNetworkMapNames();
		if(netMapDetails!=null)
		{
			try
			{
				// A missing key unboxes null and throws, and a non-Integer value fails the cast;
				// the empty catch then leaves L2MapConstants.pollingInterval unchanged.
				int pollingInterval = (Integer)netMapDetails.get("samplingInterval");
				L2MapConstants.pollingInterval = pollingInterval;
			}
			catch(Exception e)
			{
			}	
		}
		
		// The returned instance is not kept.
		NetworksMapDeletionListener.getInstance();

		initialize();

		loadTopoMapLayoutsList();
	}
	
	private void initialize()
	{
		try
		{
			// If either lookup throws, neither map is created and only an error line is printed.
			tapi = (TopoAPI) NmsUtil.getAPI("TopoAPI");
			mapi = (MapAPI) OpManagerServerUtil.getAPI("MapAPI");

			// Each map is created only if it does not exist yet, with the same properties apart
			// from name and label.
			createNetworksMap("TopoMap.netmap", "Networks Map");
			createNetworksMap("Maps.netmap", "Networks View");

			OpManagerLogger.printLog(4, "Initialized the updater ");
		}
		catch (Exception ex)
		{
			System.err.println("Problem in initializing the TopoMapMaker." + ex);
		}

	}
	
	/**
	 * Returns 3 when no settings are stored, otherwise the result of the five-argument overload.
	 */
	public int drawNetworksMap(String mapName)
	{
		String seedDevice = null;
		String layout = null;
		boolean drawOrphandDevices = false;
		boolean isNetworkAdded = false;

		Map netMapDetails = L2MapDBUtil.getInstance().getNetworkMapNames();
		
		if( netMapDetails != null )
		{
			seedDevice = (String)netMapDetails.get("seedDevice");
			layout = (String)netMapDetails.get("layout");
			// These casts unbox, so a missing flag throws NullPointerException to the caller,
			// since this method has no try block.
			drawOrphandDevices = (Boolean)netMapDetails.get("drawOrphandDevices");
			isNetworkAdded = (Boolean)netMapDetails.get("drawNetworks");

			return drawNetworksMap(mapName,seedDevice,layout,drawOrphandDevices,isNetworkAdded);
		}
		else
		{
			System.out.println("The seed device and layout information is not available. Hence unable to draw the map.");
			return 3;
		}		
	}

	/**
	 * Creates and draws the Networks Map.
	 */
	public int drawNetworksMap(String mapName,String seedDevice,String layout,boolean drawOrphandDevices,boolean isNetworkAdded)
	{
		try 
		{
			// Old symbols and links are removed first, so the redraw starts from an empty map
			// rather than adding duplicates.
			L2MapDBUtil.getInstance().deleteMapSymbolsAndLinks(mapName);
			
			Map networksMapProps = createNetworksMapProps(mapName,seedDevice,layout,isNetworkAdded);

			// Returns 2 only when no properties could be built; every other path, including a
			// caught exception or an empty symbol list, returns 1.
			if( networksMapProps == null )
			{
				return 2;
			}

			List symbolList = (List)networksMapProps.get("symList");
			List linksList = (List)networksMapProps.get("lnkList");

			if ( symbolList != null &&  symbolList.size() > 0 )
			{
				// "TopoMap.netmap" gets a plain add with isL2Map false; any other map goes through
				// updateMapSymbols with isL2Map true, which also builds the group.
				if( mapName.equals("TopoMap.netmap"))
				{
					addMapSymbolsAndLinks(symbolList, linksList, mapName, false);
				}
				else
				{
					updateMapSymbols(symbolList, linksList, mapName, true);					
				}

				// Orphans are added only when symbols were drawn.
				if( drawOrphandDevices )
				{
					addOrphandDevices(mapName);
				}
			}
		}
		catch (Exception ex) 
		{
			System.err.println(" Error when draw the networks map.");
			ex.printStackTrace();
		}
		return 1;
	}
	
	/**
	 * Creating the map properties like symbol and link lists using L2 map sub maps.
	 */
	public Map createNetworksMapProps(String mapName,String seedDevice,String layout ,boolean isNetworkAdded)
	{
		try
		{
			// Stored settings are read only when no seed device is given; if a seed is given with
			// a null layout, the layout later becomes "custom".
			if( seedDevice == null )
			{
				Map netMapDetails = L2MapDBUtil.getInstance().getNetworkMapNames();

				if( netMapDetails == null )
				{
					System.out.println("Seed Device is not available. Hence not drawing the Layer2Map.");
					return null;
				}

				seedDevice = (seedDevice == null)?(String)netMapDetails.get("seedDevice"):seedDevice;
				layout = (layout == null) ? (String)netMapDetails.get("layout"):layout;
			}

			OpManagerLogger.printLog(4, "GOING TO DRAW MAP WITH seedDevice  " + seedDevice);
			// The category is passed already wrapped in single quotes.
			List switchList = L2MapDBUtil.getInstance().getDeviceLists("'Switch'");

			// Holds a single key, "SwLinks", whose list gathers every link source; see
			// updateSwitchLinkObjects.
			Map switchLinks = new LinkedHashMap();

			//to get the connected devices while drawing the map
			Set connectedSwitchList = new LinkedHashSet();

			//iterate all the switches and get their connectivity.
			for (int i = 0; i < switchList.size(); i++) 
			{
				String switchName = ((DbManagedObj)switchList.get(i)).getName();

				SwitchSubMap switchL2Map = new SwitchSubMap(switchName, mapName);
				List links = switchL2Map.getSwitchToswitchConnectivity();
				updateSwitchLinkObjects(switchLinks, links);

				Set connectedSwitch = switchL2Map.getConnectedSwitchList();
				if(connectedSwitch != null)
				{
					connectedSwitchList.addAll(connectedSwitch);
				}
			}

			//Constructing the Parent Node criteria string.
			StringBuffer parentNodeCriteria = new StringBuffer();
			Iterator parentNodes = connectedSwitchList.iterator();

			while( parentNodes.hasNext() )
			{
				parentNodeCriteria.append("'").append(parentNodes.next()).append("',");
			}

			if( parentNodeCriteria.length() > 0 )
			{
				parentNodeCriteria.setCharAt(parentNodeCriteria.length()-1, ' ');
			}

			//to add the router to network connectivity
			if( isNetworkAdded )
			{
				List routerLinks = L2MapDBUtil.getInstance().getRouterToNetworkConnectivity();
				updateSwitchLinkObjects(switchLinks, routerLinks);
			}

			//To get the connectivity of the switches towards to the router, firewall and wireless.
			String categoryCriteria = "'Switch','Router','Firewall','Wireless'";
			List routerCdpLinks = L2MapDBUtil.getInstance().getConnectivityFromCDP(categoryCriteria);
			updateSwitchLinkObjects(switchLinks, routerCdpLinks);

			List firewallLinks = L2MapDBUtil.getInstance().getSwitchToFirewallConnectivity();
			updateSwitchLinkObjects(switchLinks, firewallLinks);

			// The key is absent only when every source returned null or an empty list.
			if( switchLinks.get("SwLinks") == null )
			{
				System.out.println("No Switch Links availale. Hence will not able to draw the layer 2 map.");
				return null;
			}

			Properties pp = new Properties();
			pp.setProperty("siz", "590");

			// The seed cell is built first; objType is set after getMapSymbol so that mapSymb is
			// available.
			MapCell cell = new MapCell();
			cell.isSeedCell = true;
			cell.mainName = seedDevice;
			cell.skip = false;
			cell.getMapSymbol(mapi, mapName);
			cell.mapSymb.setProperty("objType", "-1");

			Hashtable tbl = new Hashtable();
			tbl.put("SwLinks", switchLinks.get("SwLinks"));
			// The device set starts with the seed; walkMap receives it, and the same set is later
			// passed to the layout.
			Set deviceList = new LinkedHashSet();
			deviceList.add(seedDevice);
			cell.walkMap(mapi, tbl, null, seedDevice, pp, mapName, deviceList);
			// "custom" is used only as a lookup name; if the table has no entry for it,
			// initTopoMapLayout falls back to CustomRingLayout.
			layout = ( layout == null ) ? "custom" :layout;
			TopoMapLayout mapLayout = initTopoMapLayout(layout);
			mapLayout.setUserProperties(L2MapDBUtil.getInstance().getNetworkMapsUserProps());
			// Symbols and links are both built from this one XML string, so both follow the same
			// placement.
			String xmlString = mapLayout.generateLayoutXMLString(((List) switchLinks.get("SwLinks")), cell, deviceList);
			List symbolList = mapLayout.locateAndCreateMapSymbolObjects(mapi, mapName, xmlString, cell);
			List linkList = mapLayout.createMapLinkObjects(mapi, mapName, xmlString, cell);

			Map symbolsAndLinks = new LinkedHashMap();
			symbolsAndLinks.put("symList",symbolList);
			symbolsAndLinks.put("lnkList",linkList);
			
			return symbolsAndLinks;
		} catch (Exception ex) 
		{
			System.err.println("Exception while drawing the layer2 map " + ex);
			ex.printStackTrace();
			return null;
		}
	}

	/**
	 * The first non-empty list is stored by reference and later lists are appended into it, so
	 * that caller's list grows; for example first [a,b], then [c], leaves [a,b,c] in the first
	 * list.
	 */
	private void updateSwitchLinkObjects(Map switchLinks,List links)
	{
		try
		{
			if ( links != null && links.size() > 0 ) 
			{
				Object swLinks = switchLinks.get("SwLinks");

				if( swLinks == null )
				{
					switchLinks.put("SwLinks", links);	
				}
				else
				{
					((List)swLinks).addAll(links);		
				}
			}
		}
		catch(Exception exp)
		{
			exp.printStackTrace();
		}
	}

	/**
	 * Does nothing when the map exists; a false result from addMap or an exception is logged as a
	 * failure and not rethrown.
	 */
	private void createNetworksMap(String mapName, String labelName) 
	{
		try 
		{
			OpManagerLogger.printLog(4, "Create Layer 2 Map called");

			if (!mapi.doesTheMapExist(mapName)) 
			{
				OpManagerLogger.printLog(4, "Going to create the layer 2 map");
				Properties p = new Properties();

				p.put("name", mapName);
				p.put("label", labelName);

				p.put("autoPlacement", String.valueOf(true));
				p.put("imageName", "null");
				p.put("treeIconFileName", "images/tree_networks_view.png");
				p.put("topology",
						"grid(width=48;height=48;gapX=100;gapY=100;scroll=horizontal;isPercentage=false)");
				p.put("currentTopology", "grid");
				p.put("helpDoc", "default_impl/map_filters/README.html");
				p.put(
						"mapSymbolRenderer",
						"com.adventnet.me.opmanager.client.util.ImageSymbolRendererImpl");
				p.put(
						"mapLinkRenderer",
						"com.adventnet.me.opmanager.client.custommaps.CustomMapLinkRendererImpl");
				p.put("backgroundColor", "255,255,255");
				p.put("parentNode", "Maps");
				p.put("ACTION-ON-NO-PRIVILEGE", "Disable");
				p.put("Client", "HTML");
				p.put("URL", "/map/MapView.do");
				p.put("menuName", "mapmenu");

				if (mapi.addMap(mapName, p)) 
				{
					NmsLogMgr
							.MAPUSER
							.log(
									"Layer 2 Map creation : "
											+ mapName
											+ " created successfully ",
									1);
				} 
				else 
				{
					NmsLogMgr.MAPERR.fail("Layer 2 Map creation : "
							+ mapName + " could not be created ", null);
				}
			}
		}
		catch (Exception someexc) 
		{
			NmsLogMgr.MAPERR.fail("In IpnetMapFilter ." + mapName
					+ " could not be created or already exists "
					+ someexc, someexc);
		}
	}
	
	/**
	 * A "_bview.netmap" suffix after position 0 is stripped for the label: "Sales_bview.netmap"
	 * gives label "Sales" and group "Sales_bv", while the full name stays the map name.
	 */
	public void updateMapSymbols(List symbolVec, List linksList, String labelName, boolean isL2Map)
	{
		try 
		{
			String mapName = labelName;
			
			if(labelName.indexOf("_bview.netmap")>0)
			{
				labelName = labelName.substring(0,labelName.indexOf("_bview.netmap"));
			}

			String groupName = labelName + "_bv";
			String[] groupsList = {groupName};

			// Symbols are added first because their device names become the group members.
			String[] devicesList = addMapSymbolsAndLinks(symbolVec, linksList, mapName, isL2Map);

			ManagedGroupObject mgo = new ManagedGroupObject();
			mgo.setName(groupName);
			mgo.setIsGroup(true);
			mgo.setStatusPollEnabled(false);
			
			mgo.setGroupNames(devicesList);
			mgo.setTester("usertest");
			mgo.setUClass("com.adventnet.me.opmanager.statuspoll.MOGroupUserTester");
			mgo.setType("MOGroup");
			mgo.setDisplayName(labelName);

			tapi.addObject(mgo);

			Properties symbProps = new Properties();
			symbProps.setProperty("name", groupName);
			symbProps.setProperty("label", groupName);
			symbProps.setProperty("objName", groupName);
			symbProps.setProperty("mapName", "BusinessView.netmap");
			symbProps.setProperty("menuName", "groupmenu");
			symbProps.setProperty("anchored", "false");
			symbProps.setProperty("autoPlacement", "true");
			symbProps.setProperty("status", "" + mgo.getStatus());
			symbProps.setProperty("objType", "0");
			symbProps.setProperty("drillDownTo", mapName);

			// This symbol drills down from BusinessView.netmap into the drawn map.
			mapi.addSymbol("BusinessView.netmap", symbProps);

			// Each member is checked out, tagged with the group name and written back.
			for (int i = 0; i < devicesList.length; i++) 
			{
				ManagedObject moObj = tapi.checkOut(devicesList[i]);
				moObj.addGroupNames(groupsList);
				tapi.updateObject(moObj, true, true);
			}

			// The group is fetched again by name after it is added and polled only if found.
			ManagedGroupObject mgo1 = (ManagedGroupObject) tapi
					.getByName(groupName);
			if (mgo1 != null) 
			{
				mgo1.pollStatus();
			}

			NmsTreeAPI treeAPI = ((NmsTreeAPI) NmsUtil
					.getAPI("TreeAPI"));

			if (treeAPI != null) 
			{
				// The map's tree node under "All" is pointed at the group view and marked as a
				// business view.
				PanelTreeNode treeNode = treeAPI.getPanelTreeNode(
						"All", mapName);

				if (treeNode != null) 
				{
					Properties panelProps = treeNode
							.getPanelProperties();
					panelProps.setProperty("URL",
							"/map/MapView.do?objectName="
									+ groupName
									+ "&jgraphMap=true");
					panelProps.setProperty("isBusinessView",
							"true");
					treeAPI.modifyNode(treeNode);
				} 
			}

		}
		catch (Exception ex) 
		{
			System.err.println("Exception in updateSymbols");
			ex.printStackTrace();
		}
	}

	/**
	 * Load the devices and their connectivity to the map by using the MapAPI.
	 */
	public String[] addMapSymbolsAndLinks(List symbolList, List linksList, String mapName, boolean isL2Map) throws Exception
	{
		String[] membersList = new String[symbolList.size()];
		int memberCnt = 0;

		for (int i = 0; i < symbolList.size(); i++) 
		{
			MapCell itm = (MapCell) symbolList.get(i);

			if (itm.repeated)
				continue;

			Properties symbProps = itm.mapSymb;

			if (symbProps != null) 
			{
				String dev = itm.mainName;

				membersList[memberCnt] = dev;
				memberCnt++;

				System.out.println("Dev Name :: " + dev);

				// On an L2 map the seed cell gets no url; every other cell gets one by category.
				if( !isL2Map || !itm.isSeedCell )
				{
					setUserProsInMapSymbols(symbProps, dev);
				}
                
				// Positions are truncated to int, and latitude and longitude repeat x and y.
				symbProps.setProperty("x", "" + (int) itm.x);
				symbProps.setProperty("y", "" + (int) itm.y);
				
				symbProps.setProperty("latitude", "" + (int) itm.x);
				symbProps.setProperty("longitude", "" + (int) itm.y);

				mapi.addSymbol(mapName, symbProps);
			}
		}

		// Links whose ifName is in this set use it as their object name; the rest use the source
		// device and are flagged as having no interface, with a message.
		Set existingMapLinksObjName = L2MapDBUtil.getInstance().getMapLinksObjectName(linksList);
		
		for (int i = 0; i < linksList.size(); i++) 
		{
			FromToItem itm = (FromToItem)linksList.get(i);
				
			MapCell from = getCell(symbolList, itm.fromParent);
			MapCell to = getCell(symbolList, itm.toParent);
			
			// A link is dropped when either end is not among the symbols or is marked skip.
			if (from == null || to == null || from.skip || to.skip)	continue;
				
			String source = from.mainName;
			String dest = to.mainName;
			
			Properties prop = new Properties();

			prop.setProperty("source", source);
			prop.setProperty("mapName", mapName);
			prop.setProperty("menuName", "linkmenu");
				
			if(existingMapLinksObjName.contains(itm.ifName))
			{
				prop.put("objName",itm.ifName);
			}
			else
			{
				prop.put("objName",source);
				String intfMsg = "";
				try
				{
					String ifName = itm.ifName;
					// Keeps the text after the last '-': "sw1-Gi0/1-12" gives "12", and with no
					// '-' the whole name is kept; a null ifName throws here and gets the
					// no-interface message.
					ifName = ifName.substring(ifName.lastIndexOf("-")+1);
					
					if(ifName == null ||ifName.equals("-1") || ifName.equalsIgnoreCase("null"))
					{
						intfMsg = NmsUtil.GetString("webclient.map.baloon.nointerfaceforlink");
					}
					else
					{
						Object inputs[] = {source,dest,ifName};
						intfMsg = MessageFormat.format(NmsUtil.GetString("webclient.map.layer2.inf.notexist"),inputs);     
					}
				}
				catch(Exception ex)
				{
					intfMsg = NmsUtil.GetString("webclient.map.baloon.nointerfaceforlink");
				}
				prop.put("intfNotExist","true");
				prop.put("intfStatusMessage",intfMsg);
			}
			
			prop.put("dest", dest);
				
			prop.put("name",source + "_" + dest);
			prop.put("label",source + "_" + dest);
			prop.put("thickness", "2");
			
			if (!(from == null) && !(to == null)) 
			{
				// Each end is shifted by 24, half the 48 used for symbol width and height
				// elsewhere in this class: from at (100,200) gives latitude 124 and longitude 224.
				prop.put("latitude",((int) from.x + 24) + "");
				prop.put("longitude",((int) from.y + 24) + "");
				prop.put("nx",(int) to.x + 24 + "");
				prop.put("ny",(int) to.y + 24 + "");
			}

			mapi.addLink(mapName, prop);
		}

		// Copies only the filled slots, dropping the gaps left by skipped cells.
		String[] devicesList = new String[memberCnt];
		System.arraycopy(membersList, 0, devicesList, 0, memberCnt);

		return devicesList;
	}
	
	/**
	 * Sets a url by category: Switch, any Switch subcategory and Wireless open the L2 view,
	 * Network opens "objName.netmap"; any other or null category gets none. The display name falls
	 * back to objName.
	 */
	public void setUserProsInMapSymbols(Properties symbolProps,String objName)
	{

		String category = symbolProps.getProperty("category");

		String displayName =  L2MapDBUtil.getInstance().getMODisplayName(objName);

                displayName = (displayName == null) ? objName : displayName;
		
		List categoryList = L2MapDBUtil.getInstance().getSubCategoryList("'Switch'");
		
		if(category != null)
		{
			if( category.equals("Switch") || categoryList.contains(category))
			{
				symbolProps.setProperty("url", "/map/L2Map.do?name="+objName+"&displayName="+displayName+"&operation=showL2Map");
			}
			else if( category.equals("Network") )
			{
				symbolProps.setProperty("url", "/map/MapView.do?selectedTab=Maps&selectedNode="+objName+".netmap&viewId="+objName+".netmap&displayName="+objName+"&isNetworkView=true");
			}
			else if(category.equals("Wireless"))
			{
				symbolProps.setProperty("url", "/map/L2Map.do?name="+objName+"&displayName="+displayName+"&operation=showL2Map");	
			}
		}		
	}

	/**
	 * Linear search returning the first cell whose mainName matches, or null if none does.
	 */
	public MapCell getCell(List symbolList, String name) 
	{
		for (int i = 0; i < symbolList.size(); i++) 
		{
			MapCell itm = (MapCell) symbolList.get(i);
			if (itm.mainName.equals(name)) 
				return itm;
		}
		return null;
	}
	
	private void addOrphandDevices(String mapName)
	{
		OpManagerLogger.printLog(4,"Adding the orpahned devices");

		// This local lookup hides the tapi field.
		TopoAPI tapi = (TopoAPI) NmsUtil.getAPI("TopoAPI");

		List orphandDevice = L2MapDBUtil.getInstance().getOrphandDevicesName(mapName);

		try 
		{
			Properties symbProps = new Properties();		
		
			if( orphandDevice != null )
			{
				MapCell mc = new MapCell();

				// The row width is at least 700, and rows start 100 below the lowest symbol. With
				// 700, x steps 65, 165, up to 665, then 765 wraps to 65 on the next row, giving
				// seven per row.
				int[] xyMax = L2MapDBUtil.getInstance().getMapSymbolsMaxXYValue(mapName);

				if( xyMax[0] < 700 )
				{
					xyMax[0] = 700;
				}

				int x = 65;
				int y = xyMax[1] + 100;

				String category;

				for (int i = 0; i < orphandDevice.size(); i++)
				{
					String deviceName = (String)orphandDevice.get(i);

					// A name with no object gives null here, and the next step then throws; the
					// catch stops the loop, so later orphans are not added.
					ManagedObject mo = tapi.getByName(deviceName);
	
					if(mo instanceof OpManagerObject)
					{
						category = ((OpManagerObject) mo).getCategory();
					}
					else
					{
						category = mo.getType();
					}	

					symbProps = mc.createSymbolProps(mo, category, mapName);

					if (x > xyMax[0])
					{
						x = 65;
						y = y + 100;
					}

					symbProps.put("x", x+"");
					symbProps.put("y", y+"");
				
					symbProps.put("latitude", x+"");
					symbProps.put("longitude", y+"");

					symbProps.put("height", "48");
					symbProps.put("width", "48");
					
					setUserProsInMapSymbols(symbProps, deviceName);
	
					mapi.addSymbol(mapName, symbProps);
	
					x = x + 100;
				}
			}
		} 
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Stays null unless the properties file exists and loads; it maps layout names to class names.
	 */
	Properties topoMapLayouts = null;

	private void loadTopoMapLayoutsList() 
	{
		try 
		{
			File file = new File(NmsUtil.AIM_ROOT + File.separator + "conf" + File.separator + "topomaplayout.properties");
			
			if (file.exists()) 
			{
				topoMapLayouts = new Properties();
				topoMapLayouts.load(new FileInputStream(file));
			}
		}
		catch (Exception e) 
		{
			System.err.println(" Exception caught while loading the layout properties. ");
		}
	}

	/**
	 * Looks up a class name for the layout and creates it by reflection, defaulting to
	 * CustomRingLayout. If creation fails it returns null, and the caller then throws and returns
	 * null.
	 */
	private TopoMapLayout initTopoMapLayout(String layout) 
	{
		TopoMapLayout layoutInst = null;
	
		try 
		{
			String className = null;
	
			if (topoMapLayouts != null && layout != null ) 
			{
				className = (String) topoMapLayouts.get(layout);
			}
	
			if (className != null) 
			{
				layoutInst = (TopoMapLayout)Class.forName(className).newInstance();
			} 
			else 
			{
				layoutInst = (TopoMapLayout)Class.forName("com.adventnet.me.opmanager.server.layer2.CustomRingLayout").newInstance();
			}
		} 
		catch (Exception e) 
		{
			NmsLogMgr.EVENTERR.fail(NmsUtil.GetString(" Exception caught while creating EventDynamicTableIfc instance in EventMgr. ") + e, null);
		}
	
		return layoutInst;
	}

	/**
	 * Returns null when mapi is missing, the map does not exist or the call throws.
	 */
	public Properties getMapProps(String mapName)
	{
		try
		{
			if(mapi == null || !mapi.doesTheMapExist(mapName))
			{
				return null;
			}	

			return mapi.getMap(mapName).getProperties();
		}
		catch(Exception exp)
		{
			exp.printStackTrace();
		}
		return null;
	}

	/**
	 * mapName is used only for the existence check; the query itself uses className and criteria.
	 */
	public Vector getMapObjects(Properties criteria,String mapName,String className)
	{
		try
		{
			if(mapi == null || !mapi.doesTheMapExist(mapName))
			{
				return null;
			}	
		
			return mapi.getObjects(className,criteria);
		}
		catch(Exception exp)
		{
			exp.printStackTrace();
		}
		return null;
	}
}
