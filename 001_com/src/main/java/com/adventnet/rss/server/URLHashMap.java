/*
 * Holds one process-wide guid-to-link map. If no map has been set earlier, it is created empty on
 * the first read.
 */
package com.adventnet.rss.server;

import java.util.HashMap;

public class URLHashMap {
    	
    private static HashMap handle=null;
    	
    public static HashMap getInstance(){
        if(handle==null)
            handle=new HashMap();
		return handle;
    }
    	
    public static void setHandle(HashMap hash){
       	handle=hash;
    }
}
