/*
 * Caches one wrapper per java.util.logging logger name and records that logger's level at
 * creation, so callers can change the level and later restore it with setDefaultLevel.
 */
package com.adventnet.me.opmanager.utils;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DefaultLogger {

	
    /**
     * Must stay declared above INTF_DEBUG and the other constants, because their initializers call
     * getLogger, which would otherwise find this map still null.
     */
    private static Map<String, DefaultLogger> logMap =  new HashMap<String, DefaultLogger>();

    private Logger logger; 
    /**
     * May be null, meaning the logger inherits its parent's level; setDefaultLevel then restores
     * that inheritance.
     */
    private Level defaultLevel;
    public static final DefaultLogger INTF_DEBUG = getLogger("com.adventnet.opmanager.opmintfdebug");
    public static final DefaultLogger AVAIL_DEBUG = getLogger("com.adventnet.opmanager.opmavailout");
    public static final DefaultLogger REDISCOVERYINTF_DEBUG = getLogger("com.adventnet.opmanager.opmredisintfdebug");
    


    /**
     * Private Constructor
     */
    private DefaultLogger(){
    	this.initLogger("com.adventnet.opmanager");
    }
    
    private DefaultLogger(String logClass){
    	this.initLogger(logClass);
    }
    
    private void initLogger(final String logClass){
       this.logger = Logger.getLogger(logClass);
       defaultLevel = logger.getLevel();
    }
    
    /**
     * Repeated calls with one name return the same instance, so a level set through one reference
     * affects all holders.
     */
    public static DefaultLogger getLogger(String logClass){
    	if(! logMap.containsKey(logClass) ){
    		logMap.put(logClass, new DefaultLogger(logClass));
    	}
    	return logMap.get(logClass);
    }
    
   
  
    
    public void printLog(Level level, Object msg) {
    	// msg must be non-null, since toString is called on it before logging.
    	logger.log(level, msg.toString());
    }

    public void printErr(Level level, Object msg, Exception e) {
    	logger.log(level, msg.toString(), e);
    }
    
    public void setLevel(Level level){
    	logger.setLevel(level);
    }
    
    public void setDefaultLevel(){
    	logger.setLevel(defaultLevel);
    }
}
