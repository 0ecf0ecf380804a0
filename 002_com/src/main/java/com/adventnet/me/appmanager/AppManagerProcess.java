/*
 * Starts and stops an external application manager plugin as a child process and reports progress
 * through the isInitialized flag. callMain checks whether the plugin is installed and whether a
 * plugin installation is in progress, clears a stale am.lock, and skips startup when the plugin
 * build is too old. Otherwise it prepares database, key, injector and auth settings, then runs the
 * start script on its own thread. shutDown runs the platform's shutdown script and removes the
 * lock. Each script's standard output is copied to a log file by ProcessStreamThread. The flag is
 * shared with the inner start thread, which sets it.
 */
package com.adventnet.me.appmanager;

import com.adventnet.me.appmanager.install.APMPluginConstants;
import com.adventnet.me.appmanager.install.DownloadAndInstallAPMPlugin;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.RunProcessInterface;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

public class AppManagerProcess implements RunProcessInterface
{
    /**
     * Returned by isInitialized(). Set true when startup is skipped, after the start script is
     * launched, or after shutdown.
     */
    boolean isInitialized = false;

    public AppManagerProcess ()
    {
        OpManagerLogger.printLog(1, "AppManagerProcess Constructor");
    }

    public void callMain(String[] args)
    {
        OpManagerLogger.printLog(1, "AppManagerProcess callMain");
        // Defaults to false, so a failing status check in the try below does not block startup.
        boolean restrictPluginStartup = false;
        try {
            // Startup is held back if the host was shut down during a plugin installation, or if
            // an installation is still running.
            restrictPluginStartup = DownloadAndInstallAPMPlugin.isOpmShutdownDuringApmInstallation || APMPluginConstants.STATUS.INSTALLATION_INPROGRESS == DownloadAndInstallAPMPlugin.getInstance().getInstallationStatus();
        }catch(Exception e){
            e.printStackTrace();
        }
        if (CommonUtil.isAppManagerInstalled() && !restrictPluginStartup) {
            // A leftover lock file means the previous run ended abruptly. Deleting it lets the
            // plugin start again.
            File amLock = new File(CommonUtil.APM_HOME + CommonUtil.FS + "working" + CommonUtil.FS + "am.lock");
            if(amLock.exists()){
                OpManagerLogger.printLog(1, "===AppManagerProcess has been killed abruptly last time. hence removing 'am.lock' file to start AppManager===" );
                amLock.delete();
            }
            if(CommonUtil.fetchBuildNumber()<CommonUtil.PREFERRED_PLUGIN_BUILD_NO){
                OpManagerLogger.printLog(1, "Application Manager Plugin not upto date");
                // The flag is still set true, so callers see startup as finished even though the
                // plugin is never launched.
                isInitialized = true;
                OpManagerLogger.printLog(1, CommonUtil.MSG_BUILD_NOT_COMPATIBLE);
                return;
            }
            //Initializes Database Details
            CommonUtil.InitializeDBDetails();
            
            //Updates Database Properties
            CommonUtil.updateDatabaseDetails();
            
            //Writes APMEAR key to file
            CommonUtil.writeAPMEarKeyToFile();

            // These calls run in order before launch and have no try block. If one throws, the
            // exception leaves callMain and isInitialized stays false.
            CommonUtil.updateInjectorInfo();

            AppManagerAuthUtil.getInstance().verifyAPM_OPMCompatibility();

            AppManagerAuthUtil.getInstance().generateAuthTokenForAPMPlugin();
            
            OpManagerLogger.printLog(1, "Before starting thread..");

            // Launching on a separate thread lets callMain return without waiting for the script.
            // The thread sets the flag itself.
            new AppManagerStartThread().start();
        } else {
        	isInitialized = true;
        	OpManagerLogger.printLog(1, "Application Manager Plug-In not installed");
        }
    }

    public boolean isInitialized()
    {
        OpManagerLogger.printLog(1, "AppManagerProcess isInitialized: " + isInitialized);
        return isInitialized;
    }

    public void shutDown()
    {
        OpManagerLogger.printLog(1, "AppManagerProcess shutDown");
        try {
            if (CommonUtil.isAppManagerInstalled()) {
                String osName = System.getProperty("os.name");                
                List<String> cmdList = new ArrayList<String>();
                // Windows runs the batch file through "cmd /c", other systems run the shell script
                // through "sh". Both are run from APM_HOME with "-force".
                if (osName.toLowerCase().startsWith("windows")) {
                    cmdList.add("cmd");
                    cmdList.add("/c");
                    cmdList.add("shutdownApplicationsManager.bat");
                    cmdList.add("-force");                    
                    ProcessBuilder pb = new ProcessBuilder(cmdList);
                    pb.directory(new File(CommonUtil.APM_HOME));
                    Process proc = pb.start();
                    // The script is not waited for. Its output is drained by the monitor thread,
                    // and the lock is deleted straight away.
                    ProcessStreamThread monitor = new ProcessStreamThread(proc.getInputStream(), CommonUtil.PLUGIN_STOP_LOG_FILE);
                    monitor.start();
                } else {
                    cmdList.add("sh");
                    cmdList.add("shutdownApplicationsManager.sh");
                    cmdList.add("-force");                    
                    ProcessBuilder pb = new ProcessBuilder(cmdList);
                    pb.directory(new File(CommonUtil.APM_HOME));
                    Process proc = pb.start();
                    ProcessStreamThread monitor = new ProcessStreamThread(proc.getInputStream(), CommonUtil.PLUGIN_STOP_LOG_FILE);
                    monitor.start();
                }
                File amLock = new File(CommonUtil.APM_HOME+CommonUtil.FS+"working"+CommonUtil.FS+"am.lock");
                if(amLock.exists()){
                    amLock.delete();
                }
                isInitialized = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs the platform start script from APM_HOME, logs its output, waits one second and then
     * marks the process initialized.
     */
    class AppManagerStartThread extends Thread
    {
        public void run()
        {
            try {
                String osName = System.getProperty("os.name");
                List<String> cmdList = new ArrayList<String>();
                OpManagerLogger.printLog(1, "OS Name: "+osName);
                if (osName.toLowerCase().startsWith("windows")) {
                    cmdList.add("cmd");
                    cmdList.add("/c");
                    cmdList.add("startApplicationsManager.bat");
                    ProcessBuilder pb = new ProcessBuilder(cmdList);
                    pb.directory(new File(CommonUtil.APM_HOME));
                    Process proc = pb.start();
                    ProcessStreamThread monitor = new ProcessStreamThread(proc.getInputStream(), CommonUtil.PLUGIN_START_LOG_FILE);
                    monitor.start();
                } else {
                    // On this path a launch failure is caught here, so the flag still becomes true
                    // after the pause. On Windows the same failure reaches the outer catch and the
                    // flag stays false.
                    try {
                        cmdList.add("sh");
                        cmdList.add("startApplicationsManager.sh");
                        ProcessBuilder pb = new ProcessBuilder(cmdList);
                        pb.directory(new File(CommonUtil.APM_HOME));
                        Process proc = pb.start();
                        ProcessStreamThread monitor = new ProcessStreamThread(proc.getInputStream(), CommonUtil.PLUGIN_START_LOG_FILE);
                        monitor.start();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                try {
                    // Gives the script a one-second head start before the flag reports
                    // initialized. An interrupt is ignored.
                    Thread.sleep(1000);
                } catch (Exception e){

                }
                isInitialized = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Copies a child process's output stream line by line into a log file until the stream ends.
     */
    class ProcessStreamThread extends Thread
    {
        InputStream in;
        String outputFile;

        ProcessStreamThread(InputStream in,String outputFile)
        {
            this.in = in;
            this.outputFile = outputFile;
        }
        public void run(){
            try{
                InputStreamReader isr = new InputStreamReader(this.in);
                BufferedReader br = new BufferedReader (isr);
                // The do-while writes this marker line first, then each line read, stopping when
                // readLine returns null at end of stream. FileWriter without append truncates the
                // file, so each run starts fresh. For example, if the script prints two lines, the
                // file holds three.
                String output = "AppManager";
                if(!new File(outputFile).exists()){
                    new File(outputFile).createNewFile();
                }
                PrintWriter fwriter = new PrintWriter(new FileWriter(outputFile));
                do{
                    fwriter.println(output);
                    // Flushing after every line keeps the log readable while the script is still
                    // running.
                    fwriter.flush();
                    output = br.readLine();
                }
                while(output != null);
                isr.close();
                br.close();
                fwriter.close();
            }
            catch (Exception exc){

            }
        }
    }
}
