// Stand-in for the configuration-manager add-on's utility (a sibling product): it counts as
// installed when its folder (ncm/) stands under the server home, which this server does not ship.
package com.adventnet.ncm;

import com.adventnet.nms.util.NmsUtil;

import javax.servlet.http.HttpServletRequest;
import java.io.File;

public class NCMUtil
{
    public static boolean isNCMInstalled()
    {
        return new File(NmsUtil.AIM_ROOT, "ncm").isDirectory();
    }

    public static boolean isNCMRunning()
    {
        return isNCMInstalled();
    }

    /** The add-on's web address on this server; null when it is not installed. */
    public static String getDEURL(HttpServletRequest request)
    {
        if (!isNCMInstalled()) {
            return null;
        }
        return request.getScheme() + "://" + request.getServerName() + ":" + request.getServerPort() + "/ncm";
    }
}
