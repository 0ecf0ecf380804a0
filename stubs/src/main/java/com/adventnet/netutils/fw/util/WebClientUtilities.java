// Stand-in for the host web client's utilities (com.adventnet.netutils.fw.util.WebClientUtilities): the user signed in
// on the current request, taken from the request details the API servlet keeps for the thread.
package com.adventnet.netutils.fw.util;

import com.adventnet.me.opmanager.server.util.APIThreadLocal;

import java.util.Map;

public class WebClientUtilities {

    /** The signed-in user of the request on this thread, or null when none runs (a scheduled task). */
    public static String getLoggedInUserName() {
        Object details = APIThreadLocal.get();
        return details instanceof Map ? (String) ((Map) details).get("USERNAME") : null;
    }
}
