/*
 * Keeps one daemon Timer per product name in a shared table. Each initialize method builds a
 * FeedPoller with its criteria and feed handler, picks the interval and passes them to
 * startFeedPoller. startFeedPoller swaps the product's timer under the class lock.
 */
package com.adventnet.me.opmanager.server;

import com.adventnet.me.opmanager.server.rss.firewall.FirewallRetreiveFeedHandler;
import com.adventnet.me.opmanager.server.rss.firewall.SetupFWAnalyzer;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.rss.core.DBConnectionListener;
import com.adventnet.rss.poller.FeedPoller;
import com.adventnet.rss.poller.NetflowFeedPoller;
import com.adventnet.rss.server.NetFlowPollHandler;
import com.adventnet.rss.server.RetreiveFeedHandler;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Starts the feed pollers of the integrated products: each polls its product's feeds every
 * polling interval (minutes) and hands them to the product's feed handler. Starting a poller again
 * replaces the running one, so a changed interval takes effect.
 */
public class OpManagerProcess
{
    private static Hashtable<String, Timer> feedPollers = new Hashtable<String, Timer>();

    public static void initializeFirewallPoller(String productName, String pollXmlFile)
    {
        // The firewall setup of this product supplies the interval; a value of 0 or less only
        // cancels the product's polling.
        int pollInterval = SetupFWAnalyzer.getInstance().getPollingInterval(productName);
        FeedPoller poller = new FeedPoller();
        poller.setCriteria(productName);
        poller.setFeedReceiveListener(new FirewallRetreiveFeedHandler());
        startFeedPoller(productName, poller, pollInterval);
    }

    public static void initializeNetFlowPoller(int pollInterval)
    {
        FeedPoller poller = new NetflowFeedPoller();
        poller.setCriteria("NetFlowAnalyzer");
        poller.setFeedReceiveListener(new RetreiveFeedHandler());
        // A value of 0 or less falls back to the NetFlow poll handler's stored interval; if that
        // is also 0 or less, polling is only stopped.
        if (pollInterval <= 0)
        {
            pollInterval = NetFlowPollHandler.getInstance().getPollingInterval("NetFlowAnalyzer");
        }
        startFeedPoller("NetFlowAnalyzer", poller, pollInterval);
    }

    private static synchronized void startFeedPoller(String productName, final FeedPoller poller, int pollInterval)
    {
        // The old timer is cancelled before the interval is checked, so an interval of 0 or less
        // stops the product's polling and leaves no entry in the table.
        Timer old = feedPollers.remove(productName);
        if (old != null)
        {
            old.cancel();
        }
        if (pollInterval <= 0)
        {
            return;
        }
        // Each time the poller asks for a connection, a new one is taken from NmsUtil.relapi.
        poller.setDBConnectionListener(new DBConnectionListener()
        {
            public Connection getConnection() throws SQLException
            {
                return NmsUtil.relapi.getConnection();
            }
        });
        // The timer thread is a daemon, so it does not keep the JVM running.
        Timer timer = new Timer(productName + "FeedPoller", true);
        // The first poll runs at once, then every pollInterval * 60000 ms; for example, an
        // interval of 5 gives 300000 ms.
        timer.schedule(new TimerTask()
        {
            public void run()
            {
                try
                {
                    // initialize runs before every fetch, not only the first. An exception from
                    // either is printed, and the timer keeps its schedule.
                    poller.initialize();
                    poller.fetchRss();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }, 0L, pollInterval * 60000L);
        feedPollers.put(productName, timer);
    }
}
