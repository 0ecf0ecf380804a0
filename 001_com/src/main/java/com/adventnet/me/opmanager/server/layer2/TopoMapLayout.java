package com.adventnet.me.opmanager.server.layer2;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.mapdb.MapAPI;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

import prefuse.Constants;
import prefuse.Visualization;
import prefuse.data.Tuple;
import prefuse.render.DefaultRendererFactory;
import prefuse.render.ImageFactory;
import prefuse.render.LabelRenderer;
import prefuse.visual.VisualItem;

/**
 * Layouts and creator classes for MapDB.
 * This class builds on prefuse to provide what is needed to create proper maps in OpManager.
 */

public abstract class TopoMapLayout {
	Map userProps = new LinkedHashMap();
	
	/**
	 * Node ids start at 1 and follow deviceList iteration order. Edges refer to nodes by these
	 * ids.
	 */
	public String generateLayoutXMLString(List switchLinks, MapCell cell, Set deviceList)
    {
    	StringBuffer layoutXML = new StringBuffer();
    	layoutXML.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?> \n\r");
    	layoutXML.append("<graphml xmlns=\"http://graphml.graphdrawing.org/xmlns\"> \n\r");
    	layoutXML.append("<graph edgedefault=\"undirected\"> \n\r");
    	layoutXML.append(" <key id=\"name\" for=\"node\" attr.name=\"name\" attr.type=\"string\"/> \n\r");
        layoutXML.append(" <key id=\"type\" for=\"node\" attr.name=\"type\" attr.type=\"string\"/> \n\r");
        layoutXML.append(" <key id=\"size\" for=\"node\" attr.name=\"size\" attr.type=\"int\"/> \n\r");
    	
    	Iterator keys = deviceList.iterator();
    	Map deviveName2NodeIdMap = new LinkedHashMap();
    	int id =1;
    	while(keys.hasNext())
    	{
    		String deviceName = (String)keys.next();
    		
    		deviveName2NodeIdMap.put(deviceName, id);
    		layoutXML.append("<node id=\""+id+"\"> \n\r");
    		layoutXML.append("<data key=\"name\">").append(deviceName).append("</data>\n\r");
    		layoutXML.append("<data key=\"type\">").append("images/ip_network.png").append("</data>\n\r");
    		layoutXML.append("<data key=\"size\">").append("100").append("</data>\n\r");
    		layoutXML.append("</node>\n\r");
    		id++;
    	}
		List v = new ArrayList();
		v.add(cell);
		Set mappedDeviceList = new LinkedHashSet();
		// Walks the cell tree breadth-first, one level per pass. Each pass collects the next level
		// in tmp.
		while (v.size()!=0)
		{
			List tmp = new ArrayList();
			for(int i=0;i<v.size();i++)
			{
				MapCell parentCell = (MapCell)v.get(i);
				for(int j=0;j<parentCell.children.size();j++)
				{
					MapCell itm = (MapCell)parentCell.children.get(j);					
					OpManagerLogger.printLog(4, " Added child : "+itm.mainName);
					// Only the first time a device name is reached produces an edge, so a device
					// with several parents is linked to just one. A name missing from deviceList
					// has no id, and the text "null" is written in its place.
					if(!mappedDeviceList.contains(itm.mainName))
					{
						layoutXML.append("<edge source=\""+deviveName2NodeIdMap.get(parentCell.mainName)+"\" target=\""+deviveName2NodeIdMap.get(itm.mainName)+"\"> </edge>\n\r");
					}
					mappedDeviceList.add(itm.mainName);
					// Repeated cells are not expanded further. Cells without a map symbol are
					// marked skip and their children are not visited.
					if(!itm.repeated)
					{
						if(itm.mapSymb == null)
						{
							itm.skip = true;
						}
						else
						{
							itm.skip = false;
							tmp.add(itm);	
						}					
					}
				}
			}
			v = tmp;
		}
		
    	layoutXML.append("</graph> \n\r </graphml>\n\r");
    	
    	OpManagerLogger.printLog(4, "The layout graph xml string. \n "+layoutXML.toString());
    	return layoutXML.toString();
    }
    
    public ImageFactory createImageFactory()
	{
    	// Images are read from paths relative to the working directory. A file that cannot be read
    	// is silently left out of the factory.
    	ImageFactory imageFactory = new ImageFactory(100, 100);
		try
		{
			String images[] = new String[]{"images/switch.png", "images/ip_network.png", "images/router.png"};
			String names[] = new String[]{"images/switch.png","images/ip_network.png", "images/router.png"};
			BufferedImage img = null;
			for(int i=0;i<images.length;i++)
			{
				try
				{
					img = ImageIO.read(new File(images[i]));
					imageFactory.addImage(names[i], img);
				}
				catch(IOException ex)
				{
					// images that cannot be read are skipped
				}
			}
			
		}
		catch(Exception exp)
		{
			exp.printStackTrace();
		}
		return imageFactory;
	}   
    
    public DefaultRendererFactory getRenderFactory()
	{
		DefaultRendererFactory drf = new DefaultRendererFactory();
		try
		{
			LabelRenderer labelRenderer = new LabelRenderer("name", "image");
			labelRenderer.setVerticalAlignment(Constants.BOTTOM);
			labelRenderer.setHorizontalPadding(0);
			labelRenderer.setVerticalPadding(0);
			labelRenderer.setImagePosition(Constants.TOP);
			labelRenderer.setMaxImageDimensions(100, 100);
			labelRenderer.setImageFactory(createImageFactory());
			drf.setDefaultRenderer(labelRenderer);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return drf;	
	}
    
    /*
     * Implemented by each layout to locate the map symbol objects on the map and to create the map symbol information.
     * name = map name
     * parentName = the parent submap to which the resource need to be added
     * cell = the topology tree cell populated with the details out of the mapper
     */
    public abstract List locateAndCreateMapSymbolObjects(MapAPI api, String name, String parentName, MapCell cell);
    
    public abstract List createMapLinkObjects(MapAPI api, String name, String parentName, MapCell cell);
    
    public void setUserProperty(String property, Object value)
    {
    	userProps.put(property, value);
    }
    
    public Object getUserProperty(String key)
    {
    	return userProps.get(key);
    }
    
    public void setUserProperties(Map props)
    {
    	userProps.putAll(props);
    }
    
    public Map getUserProperties()
    {
    	return userProps;
    }
    
    public void waitTillFindCellPosition(Visualization vis)
    {
    	try
    	{
    		/*
    		 * Polls for up to 120 seconds until the layout has moved the first nodes away from the
    		 * origin, so that the computed positions can be used.
    		 */
	    	for(int i =0; i < 120; i++)
	    	{
	    		// Only the first two nodes are checked. The wait ends as soon as either of them
	    		// has both coordinates non-zero, or at once if there are no nodes.
	    		Iterator it = vis.getGroup("graph.nodes").tuples();
	    		if (!it.hasNext()) {
	    			break;
	    		}
	    		VisualItem item = (VisualItem) it.next();
	    		
	    		double x = item.getX(), y = item.getY();
	    		if(x !=0 && y !=0)
	    		{
	    			break;
	    		}
	    		if(it.hasNext()) {
	    			VisualItem secItem = (VisualItem) it.next();
	    			
	    			double x1 = secItem.getX();
	    			double y1 = secItem.getY();
		    		if(x1 !=0 && y1 !=0){
		    			break;
		    		}
	    		}//Now wait for some time
				// Sleeps one second per pass, so the total wait is at most about 120 seconds. A
				// node still at the origin after that is used as is.
				Thread.currentThread().sleep(1000);
	    	}//End of waiting loop
    	}
    	catch(Exception exp)
    	{
    		exp.printStackTrace();
    	}
    }
    
    /**
     * This method has the easy work of adjusting the position so that proper logical mapping of prefuse display and the
     * display area required by OpManager Map becomes easy. The concept is when ever we have negative values of x,y 
     * coordinates for the node, then we tend to have the quadrant mismatch between the positive x-axis and y-axis. 
     * According to the negative side, a particular numerical value needs to be added to all the computed x and y values
     * of the node to match with the x-axis and y-axis of OpManager map display (OpManager map has always is in first quadrant)
     */
    public void adjustTheCellPosition(Visualization vis,List mapSymbols)
    {
    	try
    	{
			Tuple[] selectedItems = new Tuple[vis.getGroup("graph.nodes").getTupleCount()];
			
			Iterator it = vis.getGroup("graph.nodes").tuples();
			
			// These hold the most negative x and y over all nodes, and stay 0 if no coordinate is
			// negative.
			double negativeMaxX = 0, negativeMaxY = 0;
			
			int i = 0;
			
			while (it.hasNext()) 
			{
				VisualItem item = (VisualItem) it.next();
				if(item.getX() < 0 && negativeMaxX > item.getX())
				{
					negativeMaxX = item.getX();
				}
				if(item.getY() < 0 && negativeMaxY > item.getY())
				{
					negativeMaxY = item.getY();
				}
				MapCell mapCell = TopoMapMaker.getInstance().getCell(mapSymbols,item.getString("name"));
				if(mapCell !=null)
				{
					// Each matched symbol is offset by 20 from its layout position. Nodes with no
					// matching cell only affect the negative extremes.
					mapCell.x = item.getX() + 20;
					mapCell.y = item.getY() + 20;
				}
			}
			// Every symbol in mapSymbols is shifted, matched or not. For example, with a smallest
			// x of -50 the shift is 50, so that node moves from -30 to 20.
			if(negativeMaxY != 0 || negativeMaxX != 0)
			{
				for(int j =0; j < mapSymbols.size(); j++)
				{
					MapCell mapCell = (MapCell)mapSymbols.get(j);
					mapCell.x = mapCell.x + Math.abs(negativeMaxX);
					mapCell.y = mapCell.y + Math.abs(negativeMaxY);
				}
			}
    	}
    	catch(Exception ex)
    	{
    		ex.printStackTrace();
    	}
    }

}
