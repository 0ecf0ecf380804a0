/*
 * Places a tree of map cells in columns, one column per depth level, using a breadth-first walk.
 * Each cell sits in a 128 by 128 slot. The largest width and height reached are kept in the wid
 * and hi fields, raised to the map minimums, and passed through Properties to mapCell.getMapInfo.
 * The resulting link list is stored as a user property so createMapLinkObjects can return it after
 * locateAndCreateMapSymbolObjects has run.
 */
package com.adventnet.me.opmanager.server.layer2;

import com.adventnet.nms.mapdb.MapAPI;

import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

public class CustomRingLayout extends TopoMapLayout {
	
	/**
	 * Extents are never reset, so on a reused instance they only grow across calls.
	 */
	private int wid = 0;
	
	private int hi = 0;
	
	public List locateAndCreateMapSymbolObjects(MapAPI mapAPIObj,String mapname, String networkmapXMLString, MapCell mapCell) {
		Properties prop = new Properties();
		layoutMap(mapCell,prop);
		Hashtable propHash = mapCell.getMapInfo(prop);
		setUserProperty("lnkList",propHash.get("lnkList"));
		return (List)propHash.get("symList");
	}
	
	public List createMapLinkObjects(MapAPI mapAPIObj, String mapname,String networkmapXMLString, MapCell mapCell) {
		return (List)getUserProperty("lnkList");
	}  
	
	public String generateLayoutXMLString(Vector switchDetails,MapCell mapCell,Set swPathNames) {
		return "";
	}
	
	public void layoutMap(MapCell mapCell,Properties prop) {
		locate(mapCell);
		if (hi<L2MapConstants.MAPHI) {
			hi = L2MapConstants.MAPHI; 
		}
		if (wid<L2MapConstants.MAPWID) {
			wid = L2MapConstants.MAPWID;
		}
		// Replaces the y of 65 that locate gave the root cell.
		mapCell.y = 200; 
		prop.setProperty("newsiz", ""+hi);
		prop.setProperty("hi", ""+hi);
		prop.setProperty("wid", ""+wid);
		
	}
	
	/**
	 * Counts direct children that are not repeated, have a symbol and have no children themselves;
	 * a cell with null children gives 0.
	 */
	public int countLeaf(MapCell node) {
		int count = 0;
		if (node.children==null) {
			return 0;
		}
		for (int i=0;i<node.children.size();i++) {
			MapCell itm = (MapCell) node.children.get(i);
			if (!itm.repeated && itm.mapSymb!=null && !hasChild(itm)) {
				count++;
			}
		}
		return count;
	}
	
	public void locate(MapCell mapCell) {
		Vector kids = new Vector();	
		kids.add(mapCell);
		int x = 1;
		// Each pass places one level, and nxt collects the next level, so x moves right once per
		// depth.
		while (kids.size()!=0) {
			int max = 0;;
			int y = 1;
			Vector nxt = new Vector();
			for (int k=0;k<kids.size();k++) {
				mapCell = (MapCell) kids.get(k);
				mapCell.skip = false;
				int xRadius = 64;
				int yRadius = 64;
				// The cell centre is offset by the radius from the slot corner. For example, the
				// root at x=1, y=1 gets x=65, y=65, and the next column starts at x=129, putting
				// its cells at 193.
				mapCell.x = x + xRadius;
				mapCell.y = y + yRadius;
				int leaf = countLeaf(mapCell);
				if (leaf<4) {
					leaf = 4;
				}
				for (int i=0;i<mapCell.children.size();i++) {
					MapCell itm = (MapCell) mapCell.children.get(i);
					// Repeated children are neither placed nor flagged, so a cell reached twice is
					// laid out once.
					if (itm.repeated) {
						continue;
					}
					// Children without a symbol are marked to skip and are not descended into, so
					// their subtrees get no position.
					if (itm.mapSymb==null) {
						itm.skip = true;
					} else {
						itm.skip = false;
						nxt.add(itm);
					}
				}
				// Each cell in a column takes 128 pixels vertically, giving y values of 65, 193,
				// 321 and so on.
				y += 2*yRadius;
				if (max<xRadius) {
					max = xRadius;
				}
				if (hi<y) {
					hi = y;
				}
			}
			
			kids = nxt;
			x+=2*max;
			if (wid<x) {
				wid = x;
			}
		}
	}
	
	
	private boolean hasChild(MapCell mapCellDetails) { 
		if (mapCellDetails.children == null) {
			return false;
		}
		return (mapCellDetails.children.size()!=0);	
	}
	
}
