/*
 * Starts and stops the Applications Manager plugin as a separate OS process through the
 * RunProcessInterface lifecycle: callMain launches it, isInitialized reports readiness and
 * shutDown stops it. callMain removes a leftover am.lock and refuses to start when the plugin
 * build number is below the preferred one. It then refreshes database details and hands the launch
 * to AppManagerStartThread, so the caller is not blocked. Launch and shutdown both run a platform
 * script from APM_HOME and copy the script's standard output into a log file through
 * ProcessStreamThread. The isInitialized flag is shared by the caller and the start thread.
 */
package com.adventnet.me.appmanager;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.RunProcessInterface;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;

public class AppManagerProcess implements RunProcessInterface {

    /**
     * Set to true when callMain returns without launching, by the start thread about a second
     * after launching, and by shutDown.
     */
    boolean isInitialized = false;

    public AppManagerProcess() {
    	OpManagerLogger.printLog(1,"AppManagerProcess Constructor");
    }

    public void callMain(String args[]) {
    	OpManagerLogger.printLog(1,"AppManagerProcess callMain");
    	if(CommonUtil.isAppManagerInstalled()) {
    		// A lock left at APM_HOME/working/am.lock is read as an abrupt earlier stop and is
    		// deleted so the plugin can start again.
    		File amLock = new File(CommonUtil.APM_HOME + CommonUtil.FS + "working" + CommonUtil.FS + "am.lock");
    		if(amLock.exists()) {
    			OpManagerLogger.printLog(1,"===AppManagerProcess has been killed abruptly last time. hence removing 'am.lock' file to start AppManager===");
    			amLock.delete();
    		}
    		// Reports itself initialized without launching, so a caller polling isInitialized does
    		// not wait for a plugin that will never start.
    		if(CommonUtil.PLUGIN_BUILD_NO_ABOUT_PROPS < CommonUtil.PREFERRED_PLUGIN_BUILD_NO) {
    			OpManagerLogger.printLog(1,"Application Manager Plugin not upto date");
                isInitialized = true;
                OpManagerLogger.printLog(1,CommonUtil.MSG_BUILD_NOT_COMPATIBLE);
    			return;
    		}
        // Database details are initialized and updated before the start thread runs the script.
        CommonUtil.InitializeDBDetails();
        CommonUtil.updateDatabaseDetails();
    		OpManagerLogger.printLog(1,"Before starting thread..");
    		AppManagerStartThread startThread = new AppManagerStartThread();
    		startThread.start();
    	} else {
    		isInitialized = true;
    		OpManagerLogger.printLog(1,"Application Manager Plug-In not installed");
    	}
    }

    public boolean isInitialized() {
    	OpManagerLogger.printLog(1,"AppManagerProcess isInitialized: " + this.isInitialized);
        return this.isInitialized;

    }

    class AppManagerStartThread extends Thread {
        public void run() {
        	try{
            String osName = System.getProperty("os.name");
            OpManagerLogger.printLog(1,"OS Name: " + osName);
            // The OS check ignores case; every name not starting with "windows" takes the
            // shell-script branch.
            if(osName.toLowerCase().startsWith("windows")) {
            	Process proc = Runtime.getRuntime().exec("cmd /c startApplicationsManager.bat", null, new File(CommonUtil.APM_HOME));
               	ProcessStreamThread monitor = new ProcessStreamThread(proc.getInputStream(), CommonUtil.PLUGIN_START_LOG_FILE);
               	monitor.start();
            } else {
            	try {
            		Process proc = Runtime.getRuntime().exec("sh startApplicationsManager.sh", null, new File(CommonUtil.APM_HOME));
            		ProcessStreamThread monitor = new ProcessStreamThread(proc.getInputStream(), CommonUtil.PLUGIN_START_LOG_FILE);
            		monitor.start();
            	} catch(Exception e) {
            		e.printStackTrace();
            	}
            }
            try {
            	// A fixed one-second pause before reporting initialized; it does not check that
            	// the plugin is actually up.
            	Thread.sleep(1000);
            } catch(Exception e) {
            }
            isInitialized = true;
        	} catch(Exception e){
        		e.printStackTrace();
        	}
        }
    }

    class ProcessStreamThread extends Thread {

       InputStream in = null;
       String outputFile = null;

       /**
        * Holds the process output stream and the path of the log file it is copied into.
        */
       ProcessStreamThread(InputStream in, String outputFile) {
           this.in = in;
           this.outputFile = outputFile;
       }

       public void run() {
           try {
               InputStreamReader isr = new InputStreamReader(in);
               BufferedReader br = new BufferedReader(isr);
               // The seed value "AppManager" is written as the log's first line, and the loop then
               // copies each output line until readLine returns null at end of stream.
               String output = "AppManager";
               //To redirect and print standard output stream to a file
        	   if(!(new File(outputFile)).exists()){
            	   (new File(outputFile)).createNewFile();
               }
               // FileWriter without append mode truncates the log, so each start or stop replaces
               // the previous run's output.
               PrintWriter fwriter = new PrintWriter(new FileWriter(outputFile));
               while(output != null){
            	   fwriter.println(output);
            	   fwriter.flush();
            	   output = br.readLine();
               }
               isr.close();
               br.close();
               fwriter.close();
           } catch(Exception e){
           }
       }
   }


    public void shutDown() {
    	OpManagerLogger.printLog(1,"AppManagerProcess shutDown");
        try {
            if(CommonUtil.isAppManagerInstalled()) {
                String osName = System.getProperty("os.name");
                if(osName.toLowerCase().startsWith("windows")) {
                    // Runs the shutdown script with -force and streams its output to the stop log
                    // without waiting for it to finish.
                    Process proc = Runtime.getRuntime().exec("cmd /c shutdownApplicationsManager.bat -force", null, new File(CommonUtil.APM_HOME));
                	ProcessStreamThread monitor = new ProcessStreamThread(proc.getInputStream(), CommonUtil.PLUGIN_STOP_LOG_FILE);
                	monitor.start();       
                } else {
                    Process proc = Runtime.getRuntime().exec("sh shutdownApplicationsManager.sh -force", null, new File(CommonUtil.APM_HOME));
                	ProcessStreamThread monitor = new ProcessStreamThread(proc.getInputStream(), CommonUtil.PLUGIN_STOP_LOG_FILE);
                	monitor.start();       
                }
                // The lock is deleted right after the shutdown script is launched, not after the
                // plugin has stopped.
                File amLock = new File(CommonUtil.APM_HOME + CommonUtil.FS + "working" + CommonUtil.FS + "am.lock");
        		if(amLock.exists()) {
        			amLock.delete();
        		}
                this.isInitialized = true;
              }
        } catch (Exception e) {
            e.printStackTrace();
        }
   }
}
