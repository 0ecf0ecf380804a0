/*
 * Builds a tree of map cells from a list of switch links so that a layout can place symbols and
 * draw links. walkMap starts at a named device and gathers that device's links through
 * findChildren and addFromTo. It then recurses depth-first into each neighbour that is not yet in
 * a history set shared by the whole walk. Neighbours already seen become leaf cells marked
 * repeated. Each cell fills its symbol properties through getMapSymbol. getMapInfo flattens the
 * finished tree in pre-order into a symbol list and a link list, which the layout classes consume.
 */
package com.adventnet.me.opmanager.server.layer2;

import com.adventnet.management.transaction.UserTransactionException;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.mapdb.MapAPI;
import com.adventnet.nms.mapdb.MapSymbol;
import com.adventnet.nms.severity.SeverityInfo;
import com.adventnet.nms.store.NmsStorageException;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

public class MapCell
{
	/**
	 * x and y are the cell's position; layouts such as StarLayout.locate write them.
	 */
	public	double x ;
	public	double y ;		
	public	double r ;
	public	double beta ;
	/**
	 * Set by layouts; subXml leaves a skipped child, its subtree and its link out of both lists.
	 */
	public	boolean skip;
	/**
	 * The link joining this cell to its parent cell; it stays null on the root, and addFromTo
	 * reads its fromParent.
	 */
	public	FromToItem  lnk;
	public 	String  mainName ;
	/**
	 * Marks a device first reached from another branch; subXml emits only its link and never
	 * descends into it.
	 */
	public	boolean repeated;
	public  List  children;
	/**
	 * Symbol properties, or null when no lookup ran or the lookup failed.
	 */
	public  Properties mapSymb;
	public String category = "";
	/**
	 * Set to false only when getMapSymbol had to build the symbol instead of finding it on the
	 * map.
	 */
	public  boolean isAlreadyAvialable = true; 
	public boolean isSeedCell = false;
	/**
	 * Leaves mapSymb and lnk null.
	 */
	public MapCell( )
	{
		x = 0.00000000;  
		y = 0;
		r = 0;
		beta = 0;
		children = new ArrayList();
		repeated = false;
		skip = false;
	}
	/**
	 * The alpha argument is stored in beta.
	 */
	public MapCell(double x ,double y, double r,double alpha)
	{
		this.x = x;
		this.y = y ;
		this.r = r;
		this.beta = alpha;
		children = new ArrayList();
		repeated = false;
		mapSymb = null;
	}
	/**
	 * Returns at once when mainName or mapAPI is null. When no symbol is found, category comes
	 * from the OpManager category if the object is an OpManagerObject, otherwise from the object
	 * type. Any exception is printed and mapSymb keeps its previous value.
	 */
	public void  getMapSymbol(MapAPI mapAPI,String mapName )
	{
		// use the existing map symbol if there is one, otherwise build one from the managed object
		if ( mainName == null || mapAPI== null) return;
		Properties match = new Properties ();

		match.setProperty ("objName",mainName);
		match.setProperty("mapName", mapName);
		Vector smbs = null;
		try
		{
			smbs = mapAPI.getObjects("MapSymbol",match ) ;
			MapSymbol symb = null;	
			// Only the first matching symbol is used.
			if ( smbs != null && smbs.size()>0)
			{
				symb  = (MapSymbol) smbs.get(0);		
				mapSymb = symb.getProperties();
			}else 
			{
				TopoAPI tapi = (TopoAPI)NmsUtil.getAPI("TopoAPI");
				ManagedObject  mo = tapi.getByName( mainName );
				if (mo instanceof OpManagerObject)
				{
					category = ((OpManagerObject)mo).getCategory();
				}
				else
				{
					category = mo.getType();
				}		
				mapSymb = createSymbolProps( mo, category, mapName );
				isAlreadyAvialable = false; 

			}
		}catch (UserTransactionException ex )
		{
			ex.printStackTrace();
		}catch ( NmsStorageException ex )
		{
			ex.printStackTrace();
		} catch ( Exception ex )
		{ 
			ex.printStackTrace();
		}
	}
	/**
	 * Stores categ in the field first, because the private overload reads category to choose the
	 * icon and to set the category parameter.
	 */
	public Properties createSymbolProps(ManagedObject obj,String categ ,String mapName)
	{
		category = categ;
		return createSymbolProps ( obj ,mapName);
	}
	/**
	 * Builds an unanchored symbol whose name and object name are both the object key, and returns
	 * its properties. Returns null if any step throws.
	 */
	private Properties createSymbolProps(ManagedObject obj,String mapName)
	{
		try
		{
			MapSymbol mobj = new MapSymbol();
			String objName  = obj.getKey();
			mobj.setName(objName );							// set map symb name  
			mobj.setObjName(objName );					// set obj name
			mobj.setLabel( obj.getDisplayName()  );
			mobj.setMapName(mapName );
			mobj.setAnchored( false );

			int unknown ;
			// An unmanaged object reports the unknown severity as its status rather than its own
			// status.
			if ( obj.getManaged() )
			{
				mobj.setParameter("status", String.valueOf(obj.getStatus()) );
				mobj.setParameter("managed", "true" );
			}else
			{
				unknown =  SeverityInfo.getInstance().getUnknown();
				mobj.setParameter("status", String.valueOf(unknown) );
				mobj.setParameter("managed", "false" );
			}		

			// The object type is always 1. The icon stays pc.png unless category is non-null, in
			// which case it comes from the object type.
			int objtype = 1 ;
			String iconName = "pc.png";
			if ( category != null )
			{ 
				if ("Network".equals(obj.getType()))
				{
					iconName = "ip_network"+NmsUtil.getImageType();
				}
				else
				{
					iconName = OpManagerServerUtil.getIconNameFromType(obj.getType());
				}
				mobj.setParameter( "category", category  );
				mobj.setMenuName("null" );
			}
			mobj.setObjType( objtype );
			// The 48 by 48 size is applied only together with a non-empty icon name.
			if (!iconName.equals(""))
			{
				mobj.setIconName( iconName );
				mobj.setWidth( 48 );
				mobj.setHeight( 48 );
			}
			return mobj.getProperties();
		}catch (Exception ex )
		{
			System.err.println("Exception while creating mapsymbol for "+obj.getKey());
		}
		return null;
	}
	/**
	 * Appends a FromToItem to v, and adds its toParent to deviceList, unless one of three tests
	 * rejects it. It is rejected if it leads back to the parent of this cell's own link, if it
	 * points at this cell itself, or if v already holds the same pair of names in either direction
	 * or the same fromParent and toParent pair. For example, once S1 port 3 to S2 port 7 is in v,
	 * a second link from S1 to S2 on other ports is dropped.
	 */
	private  void addFromTo(List v, String fromParent, String  fromName , String  toParent , String toName ,String ifName ,Set deviceList)
	{
		// The root has no lnk, so parent is "" and this first test filters nothing for it.
		String parent = (lnk == null ) ? "" : lnk.fromParent;

		if ( toParent.equals( parent) ) 
			return;

		if ( toName.equals(toParent)  &&  toParent.equals(mainName ) )
			return;


		for ( int i =0 ; i < v.size(); i++ )
		{
			FromToItem  itm = (FromToItem ) v.get(i);
			if ( itm.fromName.equals( fromName)  &&  itm.toName.equals ( toName ) ) 
				return;
			else if ( itm.fromName.equals( toName )  &&  itm.toName.equals( fromName ) ) 
				return;
			else if ( itm.fromParent.equals( fromParent) && itm.toParent.equals( toParent) ) 
				return; 
		}
		// deviceList changes only when the item is actually added.
		deviceList.add(toParent); 
		v.add( new FromToItem( fromParent,  fromName , toParent , toName,ifName)); 
	}
	/**
	 * For each link with an end named name, adds an item from parent and name towards the other
	 * end. When the match is on toName, the far fromName is passed as the interface name. A null
	 * lnks adds nothing; an exception stops the scan and is printed.
	 */
	public void  findLink( List lnks,  List vecIf,String parent,String name ,Set deviceList)
	{
		try{
			for ( int i = 0; lnks != null && i< lnks.size(); i++)
			{
				SwitchLink itm = (SwitchLink ) lnks.get(i);

				String 	fromParent  = itm.fromParent;
				String  fromName    = itm.fromName;
				String 	toParent    = itm.toParent;
				String 	toName      = itm.toName;

				if ( (fromName != null) && fromName.equals(name) )
				{
					addFromTo(  vecIf, parent, name, toParent, toName,name,deviceList);  //No I18N
				}else if ( (toName != null) && toName.equals(name) )
				{
					addFromTo(  vecIf, parent, name, fromParent, fromName,fromName,deviceList); //No I18N
				}
			}
		}catch ( Exception ex )
		{
			System.err.println(	"Exception in find link for : "+name);
			ex.printStackTrace();
		}								
	}
	/**
	 * Deduplicates all switch links through addFromTo, then adds one flat child per surviving
	 * link, named after its toParent. This does not recurse.
	 */
	public void formLinkForL2Map( List switchLink,String mapName,MapAPI mapAPI ,Set deviceList)
	{
		List links = new ArrayList();

		for ( int i = 0; i < switchLink.size(); i++)
		{
			SwitchLink itm =(SwitchLink)switchLink.get(i);

			String 		fromParent  = itm.fromParent;
			String      fromName   = itm.fromName;
			String 	toParent   = itm.toParent;
			String 	toName     = itm.toName;

			addFromTo(  links,  itm.fromParent,  itm.fromName , itm.toParent , itm.toName, itm.fromName,deviceList );
		}

		for ( int i =0; i < links.size(); i++)
		{
			FromToItem itm = (FromToItem)links.get(i);
			MapCell b =  new MapCell(0 , 0, 0, 0);
			b.lnk = itm;
			b.mainName = itm.toParent;
			b.skip = false;
			b.getMapSymbol(mapAPI,mapName );
			// A failed lookup gives an empty property set, so the objType of -1 can still be set.
			b.mapSymb  = (b.mapSymb==null) ? new Properties():b.mapSymb;
			b.mapSymb.setProperty("objType","-1");
			children.add(b);
		}
	}

	/**
	 * Normalises each link touching name so that its from side is name, always passing
	 * swLink.fromName as the interface name. The result is true when any link matched, even if
	 * addFromTo dropped every one. An exception stops the scan and is printed.
	 */
	public boolean findChildren(List lnks, String name, List vecChild,Set deviceList)
	{ 
		boolean isChildExist = false; 
		try
		{
			OpManagerLogger.printLog(4, " findChildren : name " + name + " vecChild : " + vecChild);
			for ( int i=0; i < lnks.size(); i++ )
			{
				SwitchLink swLink  = (SwitchLink) lnks.get( i );
				if ( swLink.fromParent.equals( name )  )
				{
					addFromTo( vecChild, swLink.fromParent, swLink.fromName, swLink.toParent, swLink.toName, swLink.fromName,deviceList);
					isChildExist = true;
				}else if ( swLink.toParent.equals( name )  )
				{
					addFromTo( vecChild, swLink.toParent, swLink.toName, swLink.fromParent, swLink.fromName,swLink.fromName,deviceList);
					isChildExist = true;
				}
			}
		}catch ( Exception exp )
		{
			exp.printStackTrace();
		}
		return isChildExist;
	}

	
	/**
	 * True when any link's toName equals ifName; an exception is printed and gives false.
	 */
	private boolean linkExists( List lnks, String ifName )
	{
		try {
			for ( int i=0; i < lnks.size(); i++ )
			{
				SwitchLink swLink  = (SwitchLink) lnks.get( i );
				if ( swLink.toName.equals(ifName) )
				{
					return true;
				}
			}
		}
		catch( Exception ex )
		{
			System.out.println( "Problem in checking the link existence for :" +ifName );
		}
		return false;
	}
	/**
	 * Expects the link list under "SwLinks" in tbl. Passing a null history starts a new set, which
	 * is then shared by every recursive call. Always returns true.
	 */
	public boolean walkMap(MapAPI mapApi, Hashtable tbl,Set history, String name, Properties  prop,String mapName,Set deviceList)
	{ 
		List lnks = (List)tbl.get("SwLinks");		
		List vecChild = new ArrayList();
		if ( history == null )
		{
			history = new LinkedHashSet() ;
		}
		mainName = name ;
		getMapSymbol(mapApi,mapName);
		findChildren(lnks, mainName, vecChild,deviceList );

		List bak = new ArrayList(); 
		// This cell is recorded before filtering, so a link back to it counts as already seen.
		history.add( mainName );
		int i=0;

		// All siblings are claimed in history before any recursion. A device adjacent to both this
		// cell and one of its children therefore becomes a child of this cell. With history {A}
		// and targets B, C and D, where C was reached earlier, B and D stay and C moves to bak.
		while ( i < vecChild.size() ) 
		{
			FromToItem itm =(FromToItem ) vecChild.get(i);

			String toParent = itm.toParent; 

			if ( history.contains( toParent ) ) 
			{
				// i is not advanced, because the removal shifts the next item into slot i.
				vecChild.remove(i);
				bak.add( itm ); 
			}else 
			{
				history.add( toParent );
				i++;
			}

		}

		for (i=0; i < vecChild.size(); i++)
		{
			FromToItem itm = (FromToItem)vecChild.get(i);
			MapCell b =  new MapCell(0 , 0, 0, 0);
			b.lnk = itm;
			children.add(b);
			// The child sets its own mainName and symbol inside walkMap.
			b.walkMap(mapApi,tbl,history,itm.toParent, prop, mapName,deviceList);	 
		}
		// Repeated cells get no symbol lookup, so their mapSymb stays null.
		for ( i=0; i < bak.size(); i++)
		{
			FromToItem itm =(FromToItem ) bak.get(i);
			MapCell b =  new MapCell(0 , 0, 0, 0);
			b.mainName = itm.toParent;
			b.lnk = itm;
			b.repeated = true;
			children.add(b);
		}
		return true;
	}

	/**
	 * Returns a table holding symList, lnkList and newsiz; newsiz defaults to 590 when prop has
	 * none. If flattening throws, prop itself is returned with an "error" entry.
	 */
	public Hashtable getMapInfo(Properties prop )
	{
		Hashtable tbl = new Hashtable();
		String  ss = prop.getProperty("newsiz");
		int siz = ( ss != null)? Integer.parseInt(ss) : 590 ;
		List symList = new ArrayList();
		List lnkList = new ArrayList();        
		try
		{
			subXml(  symList,lnkList);         
		}catch (Exception ex )
		{
			ex.printStackTrace();
			prop.setProperty("error",ex.getMessage());
			return prop;
		}
		tbl.put("symList" ,symList );
		tbl.put("lnkList" ,lnkList );
		tbl.put("newsiz", ""+siz);
		return tbl;
	}

	/**
	 * Pre-order: this cell is added first. Each non-skipped child then adds its subtree followed
	 * by its own link, so the root contributes a symbol but no link. A repeated child contributes
	 * only its link.
	 */
	private void subXml( List symList, List lnkList) throws RemoteException
	{
		symList.add( this );

		if ( children == null ) 
		{
			return;
		}
		for ( int i=0; i  < children.size(); i++)
		{
			MapCell cell = ( MapCell ) children.get(i);
			if (cell.skip ) {
				continue;	
			}	
			if ( ! cell.repeated   )
			{
				cell.subXml(  symList, lnkList );
			}  
			FromToItem lnk = cell.lnk;
			lnkList.add( lnk );
		}
	}
}
