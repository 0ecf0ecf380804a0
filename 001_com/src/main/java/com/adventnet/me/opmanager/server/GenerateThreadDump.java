/*
 * Runs periodic thread dumps as a process started through RunProcessInterface. callMain starts a
 * Timer that takes a dump once per period after the configured delay, and shutDown cancels it.
 * dataCollectionCheck separately looks at the earliest timeval of active polled data. When that is
 * more than 25 minutes old, it takes a dump and mails the configured address once per instance.
 */
package com.adventnet.me.opmanager.server;

import com.adventnet.me.opmanager.rebrand.RebrandingUtil;
import com.adventnet.me.opmanager.server.util.MailServerHandler;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.RunProcessInterface;

import java.sql.ResultSet;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;

public class GenerateThreadDump implements RunProcessInterface {
    /**
     * Static and set only after the timer is scheduled; shutDown does not reset it.
     */
    static boolean initialized = false;
    boolean isChk = false;
    Timer timer = null;

    public void callMain( String[] args) {
        // Timer takes milliseconds, so THREADDUMP_DELAY_TIME and args[1] are both in ms; args[0]
        // is not read.
        long delay = Long.parseLong(OpManagerServerUtil.systemSettingsProps.get("THREADDUMP_DELAY_TIME").toString());
        long period = Long.parseLong(args[1])  ;

        timer = new Timer();
        // Fixed rate: if a dump overruns, the next runs follow quickly to keep the period on
        // average.
        timer.scheduleAtFixedRate(new TimerTask() {
            public void run() {
                try {
                    // Take a thread dump once per period, after the initial delay.
                    com.calvodex.opmanager.server.diagnostics.GenerateThreadDump.getInstance().generate();
                }catch(Exception ec) {
                      System.out.println("Exception in data collection check method ?????????? ");
                      ec.printStackTrace();
			    }
			}
			
        }, delay, period);
        
        initialized = true;
    }
    
    public boolean isInitialized() {
        return initialized;
    }
    
    /**
     * callMain must have run first, since the timer is created there.
     */
    public void shutDown() {
        timer.cancel();
        timer = null;
    }

    public void dataCollectionCheck() throws Exception {
        ResultSet rsDcQry = null;
        String dcQry = "select min(timeval) as timeval from PolledData where active='true'";
        try{
            rsDcQry = NmsUtil.relapi.query(dcQry);
            if(rsDcQry.next()) {
                long timeVal = rsDcQry.getLong("timeval");                
                System.out.println("TimeVal = "+timeVal+" Current Time = "+System.currentTimeMillis());
                // 1,500,000 ms is 25 minutes, and 0 (a SQL NULL read by getLong, as when no row is
                // active) skips the check. With now at 10,000,000,000 and timeval 9,998,000,000,
                // the gap of 2,000,000 ms triggers a dump.
                if(timeVal != 0L && timeVal <= (System.currentTimeMillis() - 1500000l)) {                    
                    System.out.println("Data collection might have stopped");
                    com.calvodex.opmanager.server.diagnostics.GenerateThreadDump.getInstance().generate();
                    // A dump is taken on every stale check, but isChk is set only after a
                    // successful send, so at most one mail goes out per instance.
                    if(! isChk) {
                        notifyUser();
                    }
                }
                System.out.println("----------------------DATA COLLECTION CHECK ENDS HERE ------------------------------------------");
            }   
    			
        }catch(Exception ec) {
            ec.printStackTrace();
        }finally {
        	if(rsDcQry != null){
        		rsDcQry.close();
        }
    }
	}

    private void notifyUser() {
        Properties rebrandProps = RebrandingUtil.getInstance().getRebrandProps();
        Properties priMailServer = MailServerHandler.getInstance().getPrimaryMailServer();
        String server = priMailServer.getProperty("mailservername");
        String port = priMailServer.getProperty("mailserverport");
        String user = priMailServer.getProperty("mailusername");
        String pass = priMailServer.getProperty("mailpassword");
        boolean isSecureMode = false;
        if(priMailServer.getProperty("securemode").equals("true"))
            isSecureMode = true;
        String mailid_from = priMailServer.getProperty("fromemailid");
        // An empty or missing sender falls back to the branding's notification address.
        if(mailid_from == null || mailid_from.equals("")){
            mailid_from = rebrandProps.getProperty("notificationMailId");
        }
        String sub = "Data Collection stopped in OPManager";
        String message = "Data Collection seems to be stopped in OPManager. Kindly contact OpManager Support with Support Information File";
        String toEmailID = priMailServer.getProperty("emailid");
        String toEmail []={toEmailID};
        String time =  priMailServer.getProperty("timeout");
        // The mail server is checked first; if it is unreachable, isChk stays false and a later
        // check tries to mail again.
        boolean bool = MailServerHandler.getInstance().checkMailServer(server, port, user, pass,isSecureMode,time);
        if(bool){
        try{
            OpManagerUtil.getInstance().sendMail(message, null, null, null, sub, toEmail, mailid_from, null);
            isChk = true;
              
        }catch(Exception e) {
            System.err.println("Problem in sending email");
            e.printStackTrace();
        }
        }else{
            System.out.println("MAIL Server is Down ................");
        }
    }

    /**
     * For standalone runs; args needs at least two elements, because callMain reads args[1].
     */
    public static void main(String args[]) {
        GenerateThreadDump dcp = new GenerateThreadDump();
        dcp.callMain(args);
    }
}
