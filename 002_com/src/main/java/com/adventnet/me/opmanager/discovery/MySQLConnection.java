/*
 * Checks whether a MySQL server answers at a host and port by opening and then closing a JDBC
 * connection. It records how long the connect took, and an authorization rejection also counts as
 * an answer.
 */
package com.adventnet.me.opmanager.discovery;

import java.sql.Connection;
import java.sql.DriverManager;

/**
* Class used by the MySQLDiscovery Class to open a 
* database connection to the specified mysql server
* using the specified username and password.
*/

public class MySQLConnection
{
    /**
     * Set by the static initializer below; openConnection returns false at once while it is false.
     */
    static boolean driverLoaded = false;
    static String mysqlUrl = "jdbc:mysql://";

    /**
     * Stays -1 until a connect succeeds or is rejected for authorization.
     */
    private int responseTime = -1;

    static
    {
        try
        {
            Class.forName( ("org.gjt.mm.mysql.Driver") );
            driverLoaded = true;
        }
        catch( Exception e )
        {
            System.out.println("UNABLE TO GET DRIVER");
        }
    }

    boolean openConnection( String targetHost, int port, String userName, String password, int timeout )
    {
        if( !driverLoaded )
            return ( false );

        String url = mysqlUrl + targetHost + ":" + port + "/";
        // DriverManager's login timeout is a JVM-wide setting in seconds, so it affects every
        // driver in the process.
        DriverManager.setLoginTimeout( timeout );

        long oldTime = 0;
        
        try
        {
            oldTime = System.currentTimeMillis();
            Connection con = DriverManager.getConnection( url, userName, password );
            responseTime = (int)(System.currentTimeMillis() - oldTime);
            con.close();
            return ( true );
        }
        catch( Exception e )
        {
            System.out.println(e+"");
            // A rejected login still proves a server answered, so it returns true with the elapsed
            // time; any other failure returns false and leaves responseTime unchanged.
            if( e.getMessage().indexOf("Invalid authorization") != -1 )
            {
                responseTime = (int)(System.currentTimeMillis() - oldTime);
                return ( true );
            }
            else
                return ( false );
        }
    }

    public int getResponseTime( )
    {
        return responseTime;
    }

    /**
    * Used to test the driver outside the class.
    */
    public static void main( String []args )
    {
        MySQLConnection con = new MySQLConnection( );
        // Probes the default port 3306 with no credentials and a one-second login timeout.
        System.out.println( con.openConnection( args[ 0 ], 3306, null, null, 1 ) );
        System.out.println("Response Time: "+con.getResponseTime() );
    }
}
