package com.calvodex.opmanager.agent.logger;

import com.adventnet.management.log.DefaultLogUser;
import com.adventnet.management.log.LogMgr;
import com.adventnet.management.log.LogUser;

/**
 * NOTE : All the logging in the Agent package 
 * should be called through this class
 * <p/>
 * All invocations should be of type
 * <br>AgentLogger.printLog(level, message);
 * <br>AgentLogger.printErr(level, message, throwable);
 * <br/>
 * Avoid other logging operations in the Agent package
 * 
 */

public class AgentLogger {

	public static LogUser agentOutLogger = null;
	public static LogUser agentErrLogger = null;

	static { 
		agentOutLogger = LogMgr.getLogUser("AGENTOUT");
		if(agentOutLogger == null) {
			agentOutLogger = new DefaultLogUser(null,
					3, null);
		}
		agentErrLogger = LogMgr.getLogUser("AGENTERROR");
		if(agentErrLogger == null) {
			agentErrLogger = new DefaultLogUser(null,
					3, null);
		}
	}

	public static void printLog(int level, Object msg) {
		agentOutLogger.log(msg.toString(),level);
	}

	public static void printErr(int level, Object msg, Throwable t) {
		agentErrLogger.log(msg.toString(),level);
		if(t != null)
			agentErrLogger.logException(t,level);
	}

}
