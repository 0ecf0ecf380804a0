/*
 * Places a cell's direct, childless children on concentric rings around it without a graph
 * library. layoutMap calls locate to set positions and skip flags, then writes the canvas size
 * into props. getMapInfo flattens the tree using those flags, and the link list is kept for
 * createMapLinkObjects.
 */
package com.adventnet.me.opmanager.server.layer2;

import com.adventnet.nms.mapdb.MapAPI;

import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.Set;

public class StarLayout extends TopoMapLayout {
	/**
	 * Width and height persist across calls on one instance and only grow.
	 */
	int width=0 ;  
	int height=0 ; 


	
	public List locateAndCreateMapSymbolObjects(MapAPI mapi, String mapName, String xmlString, MapCell cell)
    {    
		Properties props = new Properties ();
		layoutMap ( cell, props);
		Hashtable mapProps = cell.getMapInfo (props );
		setUserProperty("lnkList",mapProps.get ("lnkList") );
		return (List)mapProps.get ("symList");
		
	}
	
	public List createMapLinkObjects(MapAPI mapi, String mapName, String xmlString, MapCell cell)
    {   
		return (List)getUserProperty("lnkList");
    }

	

	/**
	 * Counts the children that are not repeated.
	 */
	public int countChild( MapCell cell  )
	{
		int count =0 ;
		for ( int i=0; i< cell.children.size(); i++)
		{
			MapCell itm =(MapCell ) cell.children.get(i);
			if (!itm.repeated ) count++;
		}
		return count;      	 
	}
	public boolean hasChild( MapCell cell )
	{
		if  ( cell.children == null )
			return false;
		return ( cell.children.size() != 0 );	
	}

	/**
	 * Enforces a minimum canvas of 750 wide and 590 high, reporting height as both newsiz and hi.
	 */
	public void  layoutMap(MapCell cell ,Properties prop )
	{
		locate(cell); 
		if (height < 590 ) height = 590;
		if (width < 750 ) width =  750;
		prop.setProperty("newsiz", ""+height );
		prop.setProperty("hi", ""+height );
		prop.setProperty("wid", ""+width );
	}

	/**
	 * Fills one radius and one angle per slot, ring by ring. The first ring has radius 150 and
	 * holds (int)(2π·150/80)=11 slots; the next has radius 230 and holds 18. Angles are evenly
	 * spaced, starting one step after 5π/4. For example, 4 slots give angles 7π/4, π/4, 3π/4 and
	 * 5π/4. The final theta element is never written.
	 */
	public void findCellPosition( double [] theta, int [] radius)
	{
		double pai2 = 2.0*Math.PI;
                int arcRadius = 150 ;// arcRadius
                int n = 0 ;          	
                int totalDevices = radius.length;
                double thetaAngle = 0 ;
                double startPosition = 5*(Math.PI/4 );
                while( totalDevices > 0)
                {
	                int numberOfDevicesForRing;
	                numberOfDevicesForRing = (int)(pai2*arcRadius/80); // 80 specifies the width reserved for symbol and label
	                if ( totalDevices  < numberOfDevicesForRing)
		             numberOfDevicesForRing = totalDevices;
	                thetaAngle = pai2 / numberOfDevicesForRing ;
	                double alpha = 	startPosition;
	                for ( int i=0; i < numberOfDevicesForRing; i++)
	                {
	                        radius[n] = arcRadius;	
		                alpha +=  thetaAngle;
			        // A single wrap is enough, because one step is at most 2π.
			        if ( alpha > pai2 )
			        {
			        	alpha -= pai2;	
			        } 
		                theta[n] = alpha;			
		                n++;
	                }
	                // Each new ring's start moves half a step, so its symbols sit between those of
	                // the ring inside it.
	                startPosition += thetaAngle /2;
			totalDevices  = totalDevices -  numberOfDevicesForRing ;
                        arcRadius += 80;
                }
	
	}

	/**
	 * Counts exactly the children that locate will place: not repeated, with symbol properties,
	 * and with no children.
	 */
	public int countLeaf( MapCell cell  )
	{
		int count = 0;
		if (cell.children == null ) return 0;

		for ( int i=0; i < cell.children.size(); i++)
		{
			MapCell itm = (MapCell) cell.children.get(i);
			if (!itm.repeated && itm.mapSymb != null )
			{
				if( ! hasChild(itm) )
				{
					count++;
				}
			}
		}	
		return count;
	}
	/**
	 * Uses at least 4 slots, so the outer radius is at least 150. The cell is centred 30 plus that
	 * radius from the origin, which keeps the outermost ring on the canvas. For example, 3 leaves
	 * give a centre of (180,180) and a width and height of 330, before layoutMap raises them.
	 */
	public void locate(MapCell cell)
	{
		int x = 30;
		int max = 0 ;
		int y=30;
		cell.skip = false;
		int leaf = countLeaf ( cell );
		if (leaf < 4 ) leaf = 4;
		double [] theta = new double[leaf+1];
		int [] arcRadius = new int[leaf];
		int k =0;
		for ( k=0; k <  leaf; k++) theta [k] = -1;
		theta[leaf] = -1;
		findCellPosition( theta, arcRadius); // form and assign arcRadius,theta;
		int radius = arcRadius[leaf-1];        
		cell.x = x +  radius;
		cell.y = y +  radius;
		int n=0;
		for( int j=0; j < cell.children.size(); j++)
		{
			MapCell itm = (MapCell) cell.children.get(j);
			if ( ! itm.repeated )
			{
				// Children without symbols, or with children of their own, are skipped, so subXml
				// drops them, their subtrees and their links.
				if (itm.mapSymb == null)	
				{
					itm.skip = true;
				}else if ( hasChild(itm)  )
				{
					itm.skip = true;
				}else
				{
					itm.skip = false;
					double r = arcRadius[n];
					double theta1   = theta[n];
					itm.x = cell.x +  r * Math.cos(theta1) ;
					itm.y = cell.y +  r * Math.sin(theta1);
					n++;   
				}
			}
		}
		y +=2*radius; 
		if (max < radius ) max = radius;
		if (height < y ) height = y;
		x += 2*max;
		if (width < x) width = x ;
	}

	/**
	 * Always returns an empty string.
	 */
	public String generateLayoutXMLString(List switchLinks, MapCell cell, Set deviceList)
    {
	   return "";
   }
}
