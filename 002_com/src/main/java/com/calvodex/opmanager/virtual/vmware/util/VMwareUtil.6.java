package com.calvodex.opmanager.virtual.vmware.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang3.StringEscapeUtils;

import prefuse.Display;
import prefuse.Visualization;
import prefuse.action.ActionList;
import prefuse.action.RepaintAction;
import prefuse.action.assignment.DataSizeAction;
import prefuse.action.layout.graph.RadialTreeLayout;
import prefuse.data.Graph;
import prefuse.data.io.GraphMLReader;
import prefuse.visual.VisualItem;

public class VMwareUtil{

	private static Map<String, Map<String, String>> parentChildLinksMap = new HashMap<String, Map<String, String>>(15);
	private static Map<String, String> entityPropsTables = new HashMap<String, String>(12);
	private static Map<String, String> entityPropsPKMap = new HashMap<String, String>(12);

	/**
	 * Returns ENTITY_DETAILS (entity id to Properties with layout coordinates), LINKS (link type
	 * to start/end id pairs) and VMLINKS (host id to its VM ids). Returns an empty map when no
	 * entities are mapped. Any exception is printed and whatever was already put in the map is
	 * returned.
	 */
	public static Map getvCenterRelationshipMappings(String vcMOName,List<String> entityLists,List<String> hostMapsList,List<String> vmMapsList) {
		Map toRet = new HashMap();
		Long vCenterId = getvCenterId(vcMOName);
		try {

			DataObject entitiesDO = VMwareDBUtil.getInstance().getvCenterMappedEntities(vCenterId,entityLists);
			DataObject hostMapsDO = VMwareDBUtil.getInstance().getvCenterHostRelationsDO(vCenterId);
			DataObject vmMapsDO = VMwareDBUtil.getInstance().getvCenterVMRelationsDO(vCenterId);
			//Host-VM, Host-DS and Host-NW maps to show the VM counts and related mappings
			if(entitiesDO.isEmpty()) {
				return toRet;
			}

			// Id 0 stands for the vCenter itself, which has no entity row; it acts as the tree
			// root for layout and is removed before returning.
			Long vcDummyId = new Long(0l);
			Map<Long,Properties> entityDetails = new HashMap<Long,Properties>(); //key-entityID, Properties of 'Entity'.(Properties -> refid, entity others like name, id etc)
			DataObject vcDO = VMwareDBUtil.getInstance().getVCenterMOPropsDO(vCenterId);
			if(vcDO != null && !vcDO.isEmpty()) {
				Iterator<Row> vcRow = vcDO.getRows("VwVCENTERPROPS");
				if(vcRow.hasNext()){
					Row vcR = vcRow.next();
					Properties detail = new Properties();
					detail.put("VCENTER_ID",vCenterId);
					detail.setProperty("isvCenter","true");
					detail.put("ENTITY_ID",vcDummyId);
					detail.setProperty("ENTITY_TYPE","vCenter");
					Long vcMOID = (Long)vcR.get("MOID");
					Criteria vcMOCrit = new Criteria(new Column("VwVCENTERPROPS","MOID"),vcMOID,0);
					Iterator<Row> vcMORow = vcDO.getRows("ManagedObject", vcMOCrit);
					if(vcMORow.hasNext()) {

						detail.setProperty("DISPLAY_NAME", (String)vcMORow.next().get("DISPLAYNAME"));
					}
					entityDetails.put(vcDummyId, detail);
				}
			}

			Map tempMap = new HashMap<Long,List<Long>>();

			Iterator<Row> entityRows = entitiesDO.getRows("VwENTITYMOMAPPING");
			Map<String,List<Map<String, Long>>> parentToChildLinks = new HashMap<String,List<Map<String, Long>>>(); 

			List<Map<String, Long>> vcTypeLinks = new ArrayList<Map<String, Long>>();
			String chkVCLinkType = null;
			// Only one entity type is linked directly to the vCenter root: hosts when requested,
			// otherwise VMs.
			if(entityLists.contains("HostSystem")) {

				chkVCLinkType = "HostSystem";
			}
			else if(entityLists.contains("VirtualMachine")) {
				chkVCLinkType = "VirtualMachine";
			}
			while(entityRows.hasNext()) {

				Row entRow = entityRows.next();
				Long entId = (Long)entRow.get("ENTITY_ID");
				String entType = (String) entRow.get("ENTITY_TYPE");
				Long moId = (Long) entRow.get("MOID");
				Properties detail = new Properties();
				detail.put("ENTITY_ID",entId);
				detail.setProperty("ENTITY_REFID", (String)entRow.get("ENTITY_REFID"));
				detail.setProperty("DISPLAY_NAME", (String)entRow.get("ENTITY_NAME"));

				detail.setProperty("ENTITY_TYPE", entType);

				Criteria moCrit = new Criteria(new Column("ManagedObject","MOID"),moId,0);
				Iterator<Row> moRows = entitiesDO.getRows("ManagedObject",moCrit);
				if(moRows.hasNext()) {
					Row mR = moRows.next();
					detail.setProperty("NAME", (String) mR.get("NAME"));
					detail.setProperty("DISPLAY_NAME", (String) mR.get("DISPLAYNAME"));
					detail.setProperty("STATUS", (mR.get("STATUS"))+"");
				}				
				else {
					// Entities with no ManagedObject row get status 9.
					detail.setProperty("STATUS", "9");


				}
				if(chkVCLinkType != null && chkVCLinkType.equals(entType)) {

					Map link = new HashMap(2);
					link.put("START_ID",vcDummyId);
					link.put("END_ID",entId);
					vcTypeLinks.add(link);
				}
				entityDetails.put(entId, detail);
			}
			// vCenter links take part in the layout but are removed from the returned LINKS.
			parentToChildLinks.put("vCenterLinks", vcTypeLinks);
			//Check for Host's relationship
			if(hostMapsDO != null && !hostMapsDO.isEmpty()) {
				for (String rType : hostMapsList) {

					String linkType = getLinkTypeForEntity("HostSystem",rType);
					if(linkType == null) {

						linkType = "HostLinks";
					}
					// Assumes every rType has an entry in entityPropsTables; an unknown type
					// throws NullPointerException and, through the outer catch, ends the method
					// with an empty result.
					String tbl = entityPropsTables.get(rType);
					String mapTbl = null;
					if(tbl.equals("VwNETWORKPROPS") && entityLists.contains("Network")) {
						mapTbl="VwHostNetworkMap";
					}
					else if(tbl.equals("VwDATASTOREPROPS") && entityLists.contains("Datastore")) {
						mapTbl="VwHostDatastoreMap";
					}
					else if(tbl.equals("VwDVPORTGROUPPROPS") && entityLists.contains("DistributedVirtualPortgroup")) {
						mapTbl="VwHostDVPortGroupMap";
					}
					else if(tbl.equals("VwVMProps") && entityLists.contains("VirtualMachine")) {
						mapTbl="VwVMProps";
					}
					if(mapTbl == null) { //Conditions don't match
						continue;
					}

					String rCol = entityPropsPKMap.get(rType);
					List<Map<String,Long>> hostTypeLinks = new ArrayList<Map<String,Long>>();
					Iterator<Row> rTypeMaps = hostMapsDO.getRows(mapTbl);
					while(rTypeMaps.hasNext()) {
						Row rRow = rTypeMaps.next();
						Long hId = (Long)rRow.get("VHOST_ID");
						List<Long> hChilds = Collections.EMPTY_LIST;

						Map link = new HashMap(2);
						Long entId = (Long)rRow.get(rCol);
						link.put("START_ID",hId);
						link.put("END_ID",entId);
						hostTypeLinks.add(link);

						// Host-to-VM rows also fill VMLINKS, giving each host its list of VM ids
						// for the VM counts.
						if(mapTbl.equals("VwVMProps")) {

							List childs = Collections.EMPTY_LIST;
							if(tempMap.containsKey(hId)) {
								childs = (List)tempMap.get(hId);
							}
							else {
								childs = new ArrayList();
							}
							childs.add(entId);
							tempMap.put(hId, childs);
						}
					}
					parentToChildLinks.put(linkType, hostTypeLinks);
				}
			}

			if(vmMapsDO != null && !vmMapsDO.isEmpty()) {
				for (String rType : vmMapsList) {

					String linkType = getLinkTypeForEntity("VirtualMachine",rType);
					if(linkType == null) {

						linkType = "VMLinks";
					}
					String tbl = entityPropsTables.get(rType);
					String mapTbl = null;
					if(tbl.equals("VwNETWORKPROPS") && entityLists.contains("Network")) {
						mapTbl="VwVMNetworkMap";
					}
					else if(tbl.equals("VwDATASTOREPROPS") && entityLists.contains("Datastore")) {
						mapTbl="VwVMDatastoreMap";
					}
					else if(tbl.equals("VwDVPORTGROUPPROPS") && entityLists.contains("DistributedVirtualPortgroup")) {
						mapTbl="VwVMDVPortGroupMap";
					}
					
					if(mapTbl == null) { //Conditions don't match
						continue;
					}

					String rCol = entityPropsPKMap.get(rType);
					List<Map<String,Long>> vmTypeLinks = new ArrayList<Map<String,Long>>();
					Iterator<Row> rTypeMaps = vmMapsDO.getRows(mapTbl);
					while(rTypeMaps.hasNext()) {
						Row rRow = rTypeMaps.next();
						Long vId = (Long)rRow.get("VM_ID");	
						Map link = new HashMap(2);
						link.put("START_ID",vId);
						link.put("END_ID",(Long)rRow.get(rCol));
						vmTypeLinks.add(link);
					}

					parentToChildLinks.put(linkType, vmTypeLinks);

				}
			}

			List<Map<String, Long>> linksCO = new ArrayList<Map<String, Long>>();
			// All link types are merged into one edge list so the layout sees the whole tree.
			for(String linkType : parentToChildLinks.keySet()) {

				List<Map<String, Long>> linksMap=parentToChildLinks.get(linkType);
				linksCO.addAll(linksMap);
			}

			getResponseWithCoordinates(entityDetails, linksCO);
			// Coordinates are computed with the vCenter node present, then that node is dropped
			// from the output.
			entityDetails.remove(vcDummyId);
			parentToChildLinks.remove("vCenterLinks");
			toRet.put("ENTITY_DETAILS", entityDetails);
			toRet.put("LINKS", parentToChildLinks);
			toRet.put("VMLINKS", tempMap);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return toRet;
	}
	

	
	/**
	 * Returns null when startType has no entry or the lookup throws; callers then use a generic
	 * link type.
	 */
	private static String getLinkTypeForEntity(String startType,String endType) {

		try {

			return parentChildLinksMap.get(startType).get(endType);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;

	}
	
	/**
	 * Builds an undirected GraphML document with one node per entity, numbered 1..n in map
	 * iteration order, and one edge per link. It lays out the graph and writes coordinates into
	 * the passed Properties, so callers may ignore the returned list.
	 */
	public static List<Properties> getResponseWithCoordinates(Map<Long, Properties> entityDetails, List<Map<String,Long>> linksForCoordinates) 
	{

		StringBuilder layoutXML=new StringBuilder();
		layoutXML.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?> \n\r");
		layoutXML.append("<graphml xmlns=\"http://graphml.graphdrawing.org/xmlns\"> \n\r");
		layoutXML.append("<graph edgedefault=\"undirected\"> \n\r");
		layoutXML.append(" <key id=\"name\" for=\"node\" attr.name=\"name\" attr.type=\"string\"/> \n\r");
		layoutXML.append(" <key id=\"type\" for=\"node\" attr.name=\"type\" attr.type=\"string\"/> \n\r");
		layoutXML.append(" <key id=\"size\" for=\"node\" attr.name=\"size\" attr.type=\"int\"/> \n\r");
		layoutXML.append(" <key id=\"entityid\" for=\"node\" attr.name=\"entityid\" attr.type=\"long\"/> \n\r");

		int i=1;
		Map entityIdToMapSrcMaps = new HashMap(entityDetails.size());
		for(Long entId : entityDetails.keySet()) {

			Properties eDetail = entityDetails.get(entId);
			
			// Display names are escaped before being embedded as XML text, so characters such as &
			// or < do not break parsing.
			String entName = StringEscapeUtils.escapeHtml4(eDetail.getProperty("DISPLAY_NAME"));
			layoutXML.append("<node id=\"").append(i).append("\"> \n\r");
			layoutXML.append("<data key=\"name\">").append(entName).append("</data>\n\r");
			layoutXML.append("<data key=\"type\">").append(eDetail.getProperty("ENTITY_TYPE")).append("</data>\n\r");
			layoutXML.append("<data key=\"size\">").append("100").append("</data>\n\r");
			layoutXML.append("<data key=\"entityid\">").append(entId).append("</data>\n\r");
			layoutXML.append("</node>\n\r");
			// Links refer to entity ids but GraphML edges refer to node ids, so this maps each
			// entity id to its sequential node number.
			entityIdToMapSrcMaps.put(entId, i);
			i++;
		}

		for(Map<String,Long> startEndMap: linksForCoordinates){

			Long pId = startEndMap.get("START_ID");
			Long cId = startEndMap.get("END_ID");
			// A link whose end is not in entityDetails appends the text "null" as the source or
			// target id.
			layoutXML.append("<edge source=\"").append(entityIdToMapSrcMaps.get(pId)).append("\" target=\"").append(entityIdToMapSrcMaps.get(cId)).append("\"> </edge>\n\r");
		}
		
		layoutXML.append("</graph> \n\r </graphml>\n\r");

		return getCoordinates(layoutXML.toString(), entityDetails);
	}

	/**
	 * Writes xVal/yVal into each entity's Properties in entIdToPropsMap; returns the same
	 * Properties objects as a list, or null if graph parsing, layout or placement throws.
	 */
	public static List<Properties> getCoordinates(String xmlString, Map<Long, Properties> entIdToPropsMap) {

		try {

			ByteArrayInputStream stream = new ByteArrayInputStream(xmlString.getBytes());
			Graph graph = new GraphMLReader().readGraph(stream);
			Visualization vis = new Visualization();
			vis.add("graph", graph);
			vis.setInteractive("graph.edges", null, false);
			ActionList draw = new ActionList();
			DataSizeAction dsa = new DataSizeAction("graph.nodes", "size");
			draw.add(dsa);
			vis.putAction("draw", draw);
			ActionList layout = new ActionList(15L);
			RadialTreeLayout radialLayOut = new RadialTreeLayout("graph", 200);
			layout.add(radialLayOut);
			layout.add(new RepaintAction());
			Display display = new Display(vis);
			vis.putAction("layout", layout);
			vis.run("draw");
			vis.run("layout");

			// The layout action list has a 15 ms duration and runs asynchronously, so positions
			// are read only after polling; without the wait most nodes would still sit at 0,0.
			waitTillFindCellPosition(vis);
			Iterator it = vis.getGroup("graph.nodes").tuples();
			// Starting at 0.0 means the shift only applies when some coordinate is negative;
			// all-positive layouts keep their positions plus 25.
			double addX = 0.0d;
			double addY = 0.0d;
			while (it.hasNext()) {
				VisualItem item = (VisualItem) it.next();
				double x = item.getX();
				double y = item.getY();
				if (x < addX) {
					addX = x;
				}
				if (y < addY) {
					addY = y;
				}
			}

			it = vis.getGroup("graph.nodes").tuples();
			while (it.hasNext()) {

				VisualItem item = (VisualItem) it.next();
				Long entId = item.getLong("entityid");
				String entName = item.getString("name");
				// Throws NullPointerException if a node's entityid is missing from the map; since
				// every node comes from entityDetails, the map must be the one passed to
				// getResponseWithCoordinates.
				Properties prop = entIdToPropsMap.get(item.getLong("entityid"));
				// Shifts every node by the most negative x and y seen, plus a 25 margin, so
				// coordinates are never negative. Example: min x -180 and a node at -40 gives -40
				// + 180 + 25 = 165.
				prop.setProperty("xVal", item.getX()-addX+25+"");
				prop.setProperty("yVal", item.getY()-addY+25+"");
			}
			List respList = new ArrayList();
			respList.addAll(entIdToPropsMap.values());
			return respList;
		} catch (Exception e) {

			e.printStackTrace();
		}
		return null;
	}
	/**
	 * Polls up to 60 times, one second apart, until the first or second node has both x and y
	 * non-zero. Returns at once when there are no nodes. A layout that leaves a node on an axis
	 * keeps polling for the full minute.
	 */
	public static void waitTillFindCellPosition(Visualization vis) {
		try {
			for (int i = 0; i < 60; i++) {
				Iterator it = vis.getGroup("graph.nodes").tuples();
				if (it.hasNext()) {
					VisualItem item = (VisualItem) it.next();
					double x;
					double y;
					
					x = item.getX();
					y = item.getY();
					// Both coordinates must be non-zero; a node placed on an axis counts as not
					// yet placed.
					if (x != 0.0d && y != 0.0d) {
						break;
					}

					if(it.hasNext()) {//Also check a second node before treating the layout as not yet placed
						VisualItem secItem = (VisualItem) it.next();
						double x1;
						double y1;
						
						x1 = secItem.getX();
						y1 = secItem.getY();
						if (x1 != 0.0d && y1 != 0.0d) {
							break;
						}
					}
				}
				else { //No nodes

					break;
				}
				Thread.sleep(1000*1);
			}

		} catch (Exception ex) {

			ex.printStackTrace();
		}
	}
	
	/**
	 * Builds the relationship view for a single host. If the vCenter row is not a
	 * vpx/VirtualCenter pair, the source counts as a standalone ESX host and no vCenter root node
	 * or link is added.
	 */
	public static Map getHostRelationshipMappings(Long vHostId) {

		List<String> entityLists = new ArrayList<String>(Arrays.asList("HostSystem","VirtualMachine", "Network","Datastore", "DistributedVirtualPortgroup"));
		List<String> hostMaps = new ArrayList<String>(Arrays.asList("VirtualMachine", "Network","Datastore", "DistributedVirtualPortgroup"));
		Map toRet = new HashMap();
		try {
			DataObject hostMapsDO = VMwareDBUtil.getInstance().getHostRelationsDO(vHostId);
			if (hostMapsDO == null || hostMapsDO.isEmpty()) {
				return toRet;
			}

			Long vCenterId = null;
			Iterator<Row> hR = hostMapsDO.getRows("VwHOSTPROPS");
			if(hR.hasNext()) {

				// A null vCenterId, from a missing host props row, is passed on to the entity
				// query unchanged.
				vCenterId = (Long)hR.next().get("VCENTER_ID");
			}

			DataObject entitiesDO = VMwareDBUtil.getInstance().getvCenterMappedEntities(vCenterId, entityLists);

			if (entitiesDO == null || entitiesDO.isEmpty()) {

				return toRet;
			}

			Long vcDummyId = new Long(0l);
			Map<Long, Properties> entityDetails = new HashMap<Long, Properties>(); // key-entityID, Properties of 'Entity'.(Properties -> refid, entity others like name, id etc)
			boolean isESXMonitoring = Boolean.FALSE;
			DataObject vcDO = VMwareDBUtil.getInstance().getVCenterMOPropsDO(vCenterId);
			if (vcDO != null && !vcDO.isEmpty()) {
				Iterator<Row> vcRow = vcDO.getRows("VwVCENTERPROPS");
				if (vcRow.hasNext()) {
					Row vcR = vcRow.next();
					String vcProdType = (String)vcR.get("PRODUCT_TYPE");
					String vcApiType = (String)vcR.get("VCENTER_APITYPE");
					// A null PRODUCT_TYPE or VCENTER_APITYPE throws here, and the outer catch
					// returns an empty result.
					if(!vcProdType.equals("vpx") || !vcApiType.equals("VirtualCenter")) {//Condition check is choosed based on vCenter and ESXHost Production types differences
						isESXMonitoring = Boolean.TRUE;
					}
					if(!isESXMonitoring) {			
						Properties detail = new Properties();
						detail.put("VCENTER_ID", vCenterId);
						detail.setProperty("isvCenter", "true");
						detail.put("ENTITY_ID", vcDummyId);
						detail.setProperty("ENTITY_TYPE", "vCenter");
						Long vcMOID = (Long) vcR.get("MOID");
						Criteria vcMOCrit = new Criteria(new Column("VwVCENTERPROPS", "MOID"), vcMOID, 0);
						Iterator<Row> vcMORow = vcDO.getRows("ManagedObject", vcMOCrit);
						if (vcMORow.hasNext()) {
							detail.setProperty("DISPLAY_NAME", (String) vcMORow.next().get("DISPLAYNAME"));
						}
						entityDetails.put(vcDummyId, detail);
					}
	
				}
			}

			List<Map<String, Long>> vctypeVsLinks = new ArrayList<Map<String, Long>>();
			Iterator<Row> entityRows = entitiesDO.getRows("VwENTITYMOMAPPING");

			while (entityRows.hasNext()) {

				Row entRow = entityRows.next();
				Long entId = (Long) entRow.get("ENTITY_ID");
				String entType = (String) entRow.get("ENTITY_TYPE");
				Long moId = (Long) entRow.get("MOID");
				Properties detail = new Properties();
				detail.put("ENTITY_ID", entId);
				detail.setProperty("ENTITY_REFID", (String) entRow.get("ENTITY_REFID"));
				detail.setProperty("DISPLAY_NAME", (String) entRow.get("ENTITY_NAME"));

				detail.setProperty("ENTITY_TYPE", entType);

				Criteria moCrit = new Criteria(new Column("ManagedObject", "MOID"), moId, 0);
				Iterator<Row> moRows = entitiesDO.getRows("ManagedObject", moCrit);
				if (moRows.hasNext()) {
					Row mR = moRows.next();
					detail.setProperty("NAME", (String) mR.get("NAME"));
					detail.setProperty("DISPLAY_NAME", (String) mR.get("DISPLAYNAME"));
				}
				// Only the requested host gets the vCenter link, even though every mapped entity
				// of the vCenter is loaded.
				if (entType.equals("HostSystem") && entId.equals(vHostId)) {
					if(!isESXMonitoring) {
						Map link = new HashMap(2);
						link.put("START_ID", vcDummyId);
						link.put("END_ID", entId);
						vctypeVsLinks.add(link);
					}
				}
				entityDetails.put(entId, detail);
			}

			Map<String, List<Map<String, Long>>> parentToChildLinks = new HashMap<String, List<Map<String, Long>>>();
			if(!isESXMonitoring) {
				parentToChildLinks.put("vCenterToHost", vctypeVsLinks);
			}
			// Collects the ids reachable from this host's map rows, plus the vCenter root, so
			// other entities of the vCenter are dropped before layout. Child ids may be added more
			// than once; only membership is checked.
			List<Long> neededDetails = new ArrayList<Long>();
			neededDetails.add(vcDummyId);
			// Check for Host's relationship
			if (hostMapsDO != null && !hostMapsDO.isEmpty()) {
				for (String rType : hostMaps) {

					String linkType = getLinkTypeForEntity("HostSystem", rType);
					if (linkType == null) {

						linkType = "HostLinks";
					}
					String tbl = entityPropsTables.get(rType);
					String mapTbl = null;
					if (tbl.equals("VwNETWORKPROPS") && entityLists.contains("Network")) {
						mapTbl = "VwHostNetworkMap";
					} else if (tbl.equals("VwDATASTOREPROPS") && entityLists.contains("Datastore")) {
						mapTbl = "VwHostDatastoreMap";
					} else if (tbl.equals("VwDVPORTGROUPPROPS") && entityLists.contains("DistributedVirtualPortgroup")) {
						mapTbl = "VwHostDVPortGroupMap";
					}else if(tbl.equals("VwVMProps") && entityLists.contains("VirtualMachine")) {
						mapTbl="VwVMProps";
					}
					
					if (mapTbl == null) { // Conditions don't match
						continue;
					}

					String rCol = entityPropsPKMap.get(rType);
					List<Map<String, Long>> hostTypeLinks = new ArrayList<Map<String, Long>>();
					Iterator<Row> rTypeMaps = hostMapsDO.getRows(mapTbl);
					while (rTypeMaps.hasNext()) {
						Row rRow = rTypeMaps.next();
						Long hId = (Long) rRow.get("VHOST_ID");
						if(!neededDetails.contains(hId)) {
							neededDetails.add(hId);
						}
						neededDetails.add((Long)rRow.get(rCol));
						Map link = new HashMap(2);
						link.put("START_ID", hId);
						link.put("END_ID", (Long) rRow.get(rCol));
						hostTypeLinks.add(link);
					}
					parentToChildLinks.put(linkType, hostTypeLinks);
				}
			}

			//filter out unneeded entity details
			Map<Long, Properties> entDetails = new HashMap<Long, Properties>();
			for(Long id: entityDetails.keySet()) {
				if(neededDetails.contains(id)) {
					entDetails.put(id, entityDetails.get(id));
				}
			}
			
			List<Map<String, Long>> linksCO = new ArrayList<Map<String, Long>>();
			for (String linkType : parentToChildLinks.keySet()) {

				List<Map<String, Long>> linksMap = parentToChildLinks.get(linkType);
				linksCO.addAll(linksMap);
			}

			getResponseWithCoordinates(entDetails, linksCO);
			toRet.put("ENTITY_DETAILS", entDetails);
			toRet.put("LINKS", parentToChildLinks);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return toRet;
	}
}
