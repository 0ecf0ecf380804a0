/*
 * Static logging front end for plugin code: informational messages go to the PLUGIN_OUT log user
 * and errors to PLUGIN_ERR.
 */
package com.calvodex.opmanager.server.plugin;

import com.adventnet.management.log.DefaultLogUser;
import com.adventnet.management.log.LogMgr;
import com.adventnet.management.log.LogUser;

public class PluginLogger {
    
	public static LogUser pluginOut  = null;
	public static LogUser pluginErr  = null;

	public PluginLogger(){
	}

	
	static {
		// When the log manager has no such user, a DefaultLogUser is used instead, so both fields
		// are non-null after class load.
		pluginOut = LogMgr.getLogUser("PLUGIN_OUT");
		if(pluginOut == null){
			pluginOut =  new DefaultLogUser(null, 3, null);	
		}
		pluginErr = LogMgr.getLogUser("PLUGIN_ERR");
		if(pluginErr == null){
			pluginErr =  new DefaultLogUser(null, 3, null);	
		}
	}
    public static void printLog(int logLevel, Object message){
		pluginOut.log(message.toString(),  logLevel);	
    }
	/**
	 * The exception is logged after the message, and only when it is non-null; message must be
	 * non-null because toString is called on it.
	 */
	public static void printErr(int logLevel, Object message, Throwable exception){
		pluginErr.log(message.toString(),  logLevel);	
		if(exception != null){
			pluginErr.logException(exception, logLevel);
		}	
	}
}
