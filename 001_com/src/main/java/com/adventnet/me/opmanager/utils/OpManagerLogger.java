package com.adventnet.me.opmanager.utils;

import com.adventnet.management.log.DefaultLogUser;
import com.adventnet.management.log.LogMgr;
import com.adventnet.management.log.LogUser;
import com.adventnet.nms.util.NmsLogMgr;

import java.util.logging.Logger;

/**
 * This class provides wrapper functions for the logging APIs provided by LogMgr and the NMS Framework. 
 * 
 * The static variables of this class represent the logging users. These logging users provide methods such as log(String msg, int logLevel).
 * 
 * This class provides 2 static methods which can be used without having to instantiate any object.
 * Code template for logging data:
  OpManagerLogger.printLog(logLevel, "message");
 * Code template for logging exceptions:
  OpManagerLogger.printErr(logLevel, "message", exception);
 */

public class OpManagerLogger {

   // NmsLogMgr must be initialised before any log user is looked up
   static {
      // Runs before the field initializers below, since static blocks and fields execute in source
      // order.
      NmsLogMgr.init();
   }

   public static LogUser OpManagerOutLogger = null;
   public static LogUser OpManagerErrLogger = null;
   /**
    * LogMgr may return null for an unconfigured name; only the two server loggers below get a
    * fallback.
    */
   public static final LogUser INTF_OUT = LogMgr.getLogUser("OMIntfOut");
   public static final LogUser RBA_OUT  = LogMgr.getLogUser("RBAOut");
   public static final LogUser RBA_ERR  = LogMgr.getLogUser("RBAErr");
   public static final LogUser THREAD_DUMP  = LogMgr.getLogUser("ThreadDumpOut");
   public static final LogUser WMI_JNI = LogMgr.getLogUser("WMIJni");
   public static final LogUser WMI_SCRIPT = LogMgr.getLogUser("WMIScript");
   public static final LogUser WMI_SCRIPT_EVENTLOG = LogMgr.getLogUser("WMIScriptEventLog");
   public static final LogUser DAIO_ERR = LogMgr.getLogUser("DAIOErr");
   public static final LogUser SQLLOG = LogMgr.getLogUser("SQLLOG");
   public static final LogUser MSERR = LogMgr.getLogUser("MSERR");
   public static final LogUser SANOUT = LogMgr.getLogUser("SANOUT");
   public static final LogUser SANERR = LogMgr.getLogUser("SANERR");

   public static final LogUser WIRELESS_OUT = LogMgr.getLogUser("WirelessOut");
   public static final LogUser WIRELESS_ERR = LogMgr.getLogUser("WirelessErr");
   public static final LogUser AUTOPATCH_OUT = LogMgr.getLogUser("PatchOut");
   public static final LogUser AUTOPATCH_ERR = LogMgr.getLogUser("PatchErr");
   public static final LogUser SMS_OUT   = LogMgr.getLogUser("SMSOUT");
   public static final LogUser DISTOUT = LogMgr.getLogUser("DISTOUT");
   public static final LogUser DISTERR = LogMgr.getLogUser("DISTERR");
   /**
    * These two use java.util.logging directly rather than LogMgr.
    */
   public static final Logger ARCHIVE_OUT = Logger.getLogger("ArchiveOut");
   public static final Logger ARCHIVE_ERR = Logger.getLogger("ArchiveErr");

   // fall back to a default log user when the server loggers are not configured
   static {
      // Assigned in this later static block so both fields always hold a usable LogUser before any
      // printLog or printErr call.
      OpManagerOutLogger = LogMgr.getLogUser("OMServerOut");
      if (OpManagerOutLogger == null) {
         // Fallback keeps logging calls from throwing NullPointerException when "OMServerOut" is
         // not configured.
         OpManagerOutLogger = new DefaultLogUser(null, 3, null);
      }
      OpManagerErrLogger = LogMgr.getLogUser("OMServerErr");
      if (OpManagerErrLogger == null) {
         OpManagerErrLogger = new DefaultLogUser(null, 3, null);
      }
   }
   
    /**
     * to print the out data 
     * 
     * @param logLevel log level
     * @param message object    
     */
    public static void printLog(int logLevel, Object message){
    	// A null message throws NullPointerException.
    	OpManagerOutLogger.log(message.toString(), logLevel);
    }
    
    
    /**
     * to print the exceptions thrown 
     * 
     * @param logLevel log level
     * @param message object
     * @param exception exception thrown  
     */

    public static void printErr(int logLevel, Object message,Throwable exception) {

    	// The message is written even when exception is null; the stack trace is logged separately
    	// at the same level.
    	OpManagerErrLogger.log(message.toString(), logLevel);

    	if(exception != null)
    	{
    		OpManagerErrLogger.logException(exception, logLevel);
    	}
    }
}
