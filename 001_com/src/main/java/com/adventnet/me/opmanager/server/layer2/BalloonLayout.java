/*
 * Lays out a network map as a balloon tree by reading a GraphML string into a prefuse graph, then
 * running a size action and a balloon tree layout on it. After the layout it takes the symbol and
 * link lists from the map cell's info and stores the link list as a user property. It then waits
 * for cell positions and adjusts the symbol positions from the visualization. createMapLinkObjects
 * only returns that stored link list, so it must follow a successful
 * locateAndCreateMapSymbolObjects call. Any failure returns null.
 */
package com.adventnet.me.opmanager.server.layer2;

import com.adventnet.nms.mapdb.MapAPI;

import java.io.ByteArrayInputStream;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

import prefuse.Display;
import prefuse.Visualization;
import prefuse.action.ActionList;
import prefuse.action.assignment.DataSizeAction;
import prefuse.action.layout.graph.BalloonTreeLayout;
import prefuse.data.Graph;
import prefuse.data.io.DataIOException;
import prefuse.data.io.GraphMLReader;

public class BalloonLayout extends TopoMapLayout {
	
	public List locateAndCreateMapSymbolObjects(MapAPI mapAPIObj, String mapname,String networkmapXMLString, MapCell mapCell) {
		try {
			// The string is converted with the platform default charset; malformed GraphML raises
			// DataIOException, which is reported below and makes the method return null.
			Graph g = new GraphMLReader().readGraph(new ByteArrayInputStream(networkmapXMLString.getBytes())); 
			Visualization vis = new Visualization();
			vis.add("graph", g);
			vis.setInteractive("graph.edges", null, false);
			vis.setRendererFactory(getRenderFactory());
			ActionList draw = new ActionList();
			DataSizeAction dsa = new DataSizeAction("graph.nodes", "size");
			draw.add(dsa);
			vis.putAction("draw", draw);
			// In prefuse, the long argument is the action list's duration in milliseconds, so the
			// layout runs as a timed activity rather than a single pass.
			ActionList layout = new ActionList(15L);
			// A missing "balloonRadius" property fails on unboxing; the general catch then turns
			// that into a null result.
			int minRadius = (Integer)getUserProperty("balloonRadius");
			BalloonTreeLayout balloonlayout = new BalloonTreeLayout("graph", minRadius);
			layout.add(balloonlayout);
			vis.putAction("layout", layout);
			new Display(vis);
			vis.run("draw");
			// prefuse runs actions on its own activity thread, so positions may not be final when
			// this returns; that is why the wait comes before adjustTheCellPosition.
			vis.run("layout");
		
			Properties prop = new Properties();
			Hashtable propHash = mapCell.getMapInfo(prop);
			// Stored here so the later createMapLinkObjects call can hand back the links from the
			// same map info.
			setUserProperty("lnkList",propHash.get("lnkList"));
			List mapSymbolList = (List)propHash.get("symList");
			waitTillFindCellPosition(vis); 
			adjustTheCellPosition(vis,mapSymbolList);
			return mapSymbolList;
			
		} catch (DataIOException e) {
			System.err.println(" Error while form the XMLString. Hence try with CustomRingLayout.");
		}catch(Exception exp){
			exp.printStackTrace();
		}
		return null;
	}

	/**
	 * To form a mapLinkObj. When this methods calls, it means that we have form prefuse object.
	 * So, we reuse the mapCell Object to find.
	 */
	public List createMapLinkObjects(MapAPI mapAPIObj, String mapname,String networkmapXMLString, MapCell mapCell) {
		// Returns whatever the last locate call stored, or null if none has run.
		return (List)getUserProperty("lnkList");
	}  
	
}
