package com.adventnet.me.opmanager.server;

import com.adventnet.nms.util.NmsUtil;

/**
 * The twitter account the server sends and reads direct messages with (server parameters
 * TWITTER_USERNAME and TWITTER_PASSWORD).
 */
public class ReadDirectMessageThread
{
    public static String twitterUserName = NmsUtil.getParameter("TWITTER_USERNAME");
    public static String twitterPassword = NmsUtil.getParameter("TWITTER_PASSWORD");
}
