/*
 * Builds and caches a table from profile ID to a FilterAction object, one per notification
 * profile. Each action is created by reflection from the class name that NotificationHandler gives
 * for the profile's type, then loaded with that profile's properties. The constructor and
 * initialize() both fill the table from NotificationHandler's full profile list, and getInstance
 * hands out one lazily created shared instance. A lookup that misses reloads every profile before
 * retrying, while updateFilterAction and deleteFilterAction add, replace or drop single entries.
 */
package com.adventnet.me.opmanager.server;

import com.adventnet.me.opmanager.server.util.NotificationHandler;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

public class NotificationFilter {

    /**
     * Shared instance made on the first getInstance call; the public constructor can still create
     * separate instances with their own tables.
     */
    private static NotificationFilter filter = null;
    /**
     * Profile ID string to its FilterAction; a later put for the same ID replaces the earlier
     * action.
     */
    private Hashtable actions = new Hashtable();

    public NotificationFilter() {
        init(actions);
    }

    public void initialize() {
			System.err.println("@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@");
			System.err.println("@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@");
        init(actions);
    }

    public static synchronized NotificationFilter getInstance(){
        if(filter == null){
            filter = new NotificationFilter();
        }
        return filter;
    }

    private void init(Hashtable actions) {
    	
    	// Keys are profile IDs and values are profile types, as the loop below reads them.
    	Properties prop = NotificationHandler.getInstance().getAllProfileList();
    	if(prop==null)
    	{
    		return; // to handle NullPointerException when getAllProfileList() returns null
    	}
    	Enumeration en = prop.keys();

    	while(en.hasMoreElements())
    	{
    		// The key must parse as a long in populateActions; a NumberFormatException there is
    		// not caught and ends this loop.
    		String key = (String) en.nextElement();
    		String type = prop.getProperty(key);
			populateActions(type,key,actions);
    	}	
	
    }

    private void populateActions(String profiletype, String profileID, Hashtable actions){	 	        		
    		
        	Properties prop = NotificationHandler.getInstance().getProfile(Long.parseLong(profileID));
			populateActions(profiletype, profileID, prop, actions);
    	}

    private void populateActions(String type, String profileID, Properties p,Hashtable actions){
    	try{
    	    // Any exception from the lookup, class loading, instantiation or setup is printed, and
    	    // that profile gets no new entry.
    	    String className = NotificationHandler.getInstance().getActionClassName(type);
    	    
    	    if(className == null){
    	        System.err.println("CLASSNAME is null");
    	        return ;
     	    }
    	    Class cls = Class.forName(className);

    	    if(cls == null){
    	        System.err.println("No such class found:" + type);
    	        return ;
    	    }
    	    com.adventnet.me.opmanager.server.FilterAction obj = (com.adventnet.me.opmanager.server.FilterAction)cls.newInstance();
    	    obj.setProperties(p);
    	    // True only when the property reads "true" in any letter case; a missing property
    	    // gives false.
    	    obj.isTemplate = Boolean.parseBoolean(p.getProperty("isTemplate"));
       	    actions.put(profileID , obj);
       	}catch (Exception e){ e.printStackTrace();}
    }
    
    public void updateFilterAction(String profiletype, String profileID){
    	populateActions(profiletype, profileID, actions);
    }
    
    public com.adventnet.me.opmanager.server.FilterAction getFilterAction(String profileID){
        // On a miss the whole profile list is reloaded and the caller pauses 500 ms before the
        // second lookup; null is returned if the ID is still absent.
        if(actions == null || actions.get(profileID)==null){
            init(actions);
            try {
                Thread.sleep(500);
            } catch (Exception ex) {
                ;
            }
        }
        return (com.adventnet.me.opmanager.server.FilterAction)actions.get(profileID);
    }

    public void deleteFilterAction(String profileID){
        if(actions != null){
            actions.remove(profileID);
        }
    }

    /**
     * Returns the live table itself, or null rather than an empty table when nothing is loaded.
     */
    public Hashtable getHash(){
        if(actions.size()>0)
	        return actions;
       	return null;
    }
   
}
