/*
 * Decides whether a MySQL server runs at a discovery target. It runs a MySQLConnection probe on a
 * worker thread and waits up to the given number of seconds. The target, port and credentials are
 * copied into instance fields before the thread starts, and the thread reads them from there. On
 * success the port is written back into the DiscoveryInfo.
 */
package com.adventnet.me.opmanager.discovery;

import com.adventnet.nms.applnfw.discovery.server.ResourceTypeIfc;
import com.adventnet.nms.applnfw.discovery.server.model.DiscoveryInfo;

import java.util.Properties;

/**
  * MySQL Discovery
  * The purpose of this class is to determine whether there is a mysql server running
  * on a specified port using the specified username and password.
  */

public class MySQLDiscovery implements ResourceTypeIfc
{
    String      target = ""; 
    int         portNo = -1;                 /* port to check */
    int         tout = -1;
    String      userName = null;
    String      password = null;

    /**
      * Class to carry out the discovery on the specified host on the 
      * specified port with the specified username and password.
      */
    
    class DiscoveryThread extends Thread
    {
        /**
         * Written by the worker thread and read by checkResourceType after the wait.
         */
        boolean result = false;
        
        public void run()
        {
            long time = System.currentTimeMillis();
            try
            {
                MySQLConnection conn = new MySQLConnection( );
                // Uses a fixed five-second login timeout, independent of the timeout passed to
                // checkResourceType.
                if( conn.openConnection( target, portNo, userName, password, 5 ) )
                    result = true;    
            }
            catch(Exception e)
            {
                result=false;
            }
        }
    }
    
    public boolean  checkResourceType(DiscoveryInfo discInfo,int timeout)
    {
        boolean discoveredOrNot=false;
        
        target = discInfo.getTargetAddress();
        portNo = discInfo.getPortNo();
        // Credentials come from the user properties "userName" and "password" and may be null.
        userName = discInfo.getUserProperty("userName");
        password = discInfo.getUserProperty("password");

        Properties discProps = discInfo.getProperties();      
        System.out.println("Disc Props For MySQL"+discProps);
        
        DiscoveryThread thread = new DiscoveryThread();
        tout=timeout*1000;      
        thread.start();
        long time=System.currentTimeMillis();
        
        try
        {
            // Waits at most timeout seconds plus one nanosecond; a timeout of 3 gives join(3000,
            // 1).
            thread.join(timeout*1000,1);
         }
         catch(Exception e)
         {
         }
      
      
         // interrupt only sets the thread's flag, so a connect blocked in the driver may keep
         // running after this method returns.
         if((thread.isAlive()) || ((System.currentTimeMillis() - time) > (timeout*1000)))
         {
             try
             {
                 if(thread.isAlive()) 
                 thread.interrupt();
             }
             catch(Exception e)
             {
                 System.err.println("Telnet Disc Exception in thread closing "+
                 "for "+discInfo.getTargetAddress()+":"+e);
             }
         }
         if(thread.isAlive())
         {
             System.err.println("TELNET DISC QUITTING:" + discInfo.getTargetAddress());
         }
        
         // The result is read once here, so a probe that finishes later is ignored.
         if(thread.result)
        {
            discoveredOrNot=true;
            discInfo.setPortNo(portNo);
            // The port is stored both as the port number and as the string user property
            // "PortNumber".
            discInfo.setUserProperty("PortNumber",portNo+"");
        }
        
        thread=null;
        return discoveredOrNot;
    }

    public static void main(String []args)
    {
        // Needs the target address, port and timeout in seconds, in that order.
        if( args.length < 3 )
        {
            System.out.println("Usage: java class <targetAddress> <portNo> <timeout>");
            return;
        }
        MySQLDiscovery mysqlDisc = new MySQLDiscovery();

        DiscoveryInfo d = new DiscoveryInfo();
        d.setTargetAddress(args[0]);
        d.setPortNo(Integer.parseInt(args[1]));
      
        boolean result = mysqlDisc.checkResourceType(d,Integer.parseInt(args[2]));
        System.out.println("RESULT ="+result);        
    }
}
