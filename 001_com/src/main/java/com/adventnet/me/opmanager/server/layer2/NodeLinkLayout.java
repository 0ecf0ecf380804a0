/*
 * Places a MapCell tree with prefuse's node-link tree layout. locateAndCreateMapSymbolObjects
 * parses the GraphML string and runs a size action and then the tree layout. It flattens the cell
 * tree through getMapInfo and stores the link list as the lnkList user property. Inherited helpers
 * then wait for positions and copy them into the cells. createMapLinkObjects only returns the
 * stored list, so it must follow the first method on the same instance.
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
import prefuse.action.layout.graph.NodeLinkTreeLayout;
import prefuse.data.Graph;
import prefuse.data.io.DataIOException;
import prefuse.data.io.GraphMLReader;

public class NodeLinkLayout extends TopoMapLayout{

	public NodeLinkLayout()
	{
	   super();	
	}

	/**
	 * Returns null on a GraphML parse error or any other exception, leaving lnkList as it was. The
	 * treespacing, nodespacing and subtreespacing user properties must be set as Integers; if any
	 * is missing, the call throws and returns null.
	 */
	public List locateAndCreateMapSymbolObjects(MapAPI mapi, String mapName, String xmlString, MapCell cell)
    {    
    	try
    	{
	    	Graph graph = new GraphMLReader().readGraph( new ByteArrayInputStream (xmlString.getBytes()));
			Visualization vis = new Visualization(); 
			vis.add("graph",graph);
			vis.setInteractive( "graph.edges", null, false);
			vis.setRendererFactory(getRenderFactory());
			ActionList draw = new ActionList();
			DataSizeAction dsa = new DataSizeAction("graph.nodes","size");
			draw.add(dsa);
			vis.putAction("draw",draw);
		
			ActionList layout = new ActionList( 15L);
			String orientation = (String)getUserProperty("orientation");
			// Any orientation value other than "toptobottom" lays out left to right.
			orientation = (orientation==null)?"lefttoright":orientation;
			// 0 = left to right, 2 = top to bottom
			int orientationVal = 0;
			if(orientation.equals("toptobottom"))
			{
				orientationVal = 2;
			}
			int depthspace = ((Integer)getUserProperty("treespacing")).intValue();
			int siblingspace = ((Integer)getUserProperty("nodespacing")).intValue();
			int subtreespace = ((Integer)getUserProperty("subtreespacing")).intValue();
			NodeLinkTreeLayout nodeLayout = new NodeLinkTreeLayout("graph",orientationVal,depthspace,siblingspace,subtreespace);
			layout.add(nodeLayout);
			new Display( vis );
			vis.putAction( "layout", layout );
			vis.run("draw");
			vis.run("layout");
			
			Properties props = new Properties ();
			Hashtable mapProps = cell.getMapInfo (props );
			// Stored here so that createMapLinkObjects can return it later.
			setUserProperty("lnkList",mapProps.get ("lnkList") );
			List mapSymbols = (List)mapProps.get ("symList");
			
			// Positions are copied only after waiting for the layout to settle.
			waitTillFindCellPosition(vis);
			adjustTheCellPosition(vis,mapSymbols);
			return mapSymbols;
		}
    	catch( DataIOException e )
		{
    		System.err.println( " Error while form the XMLString. Hence try with CustomRingLayout."  );   
		}
		catch (Exception exp)
		{
			exp.printStackTrace();
		}
		
   		return null;
	}

	public List createMapLinkObjects(MapAPI mapi, String mapName, String xmlString, MapCell cell)
    {   
		return (List)getUserProperty("lnkList");
    }
	
}
