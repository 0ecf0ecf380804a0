/*
 * Places a MapCell tree with prefuse's radial tree layout, using the radius user property as the
 * ring spacing. The GraphML string is laid out and the cell tree is flattened through getMapInfo.
 * The resulting link list is stored as the lnkList user property, which createMapLinkObjects later
 * returns. Positions are then copied into the cells by inherited helpers.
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
import prefuse.action.layout.graph.RadialTreeLayout;
import prefuse.data.Graph;
import prefuse.data.io.DataIOException;
import prefuse.data.io.GraphMLReader;

public class RadialLayout extends TopoMapLayout{

	public RadialLayout() 
	{
		super();
	}

	/**
	 * Returns null on a parse error or any other exception. The radius user property must be an
	 * Integer.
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
			int radius = ((Integer)getUserProperty("radius")).intValue();
			RadialTreeLayout radialLayout = new RadialTreeLayout("graph",radius);
			layout.add(radialLayout);
			new Display( vis );
			vis.putAction( "layout", layout );
			vis.run("draw");
			vis.run("layout");
			
			Properties props = new Properties ();
			Hashtable mapProps = cell.getMapInfo (props );
			// Saved so that createMapLinkObjects, called afterwards on this instance, can return
			// it.
			setUserProperty("lnkList",mapProps.get ("lnkList") );
			List mapSymbols = (List)mapProps.get ("symList");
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
	
	/**
	 * Returns null until locateAndCreateMapSymbolObjects has stored a list.
	 */
	public List createMapLinkObjects(MapAPI mapi, String mapName, String xmlString, MapCell cell)
	{   
		return (List)getUserProperty("lnkList");
	}
}
