// Stand-in for the flow-analysis add-on's scope checks (com.adventnet.netflow.credential.NFAScopeHandlerUtil, a
// sibling product). The add-on is not installed: it knows no devices, interfaces or map links, so none is
// authorised to a user, and no request counts as coming from its administrator.
package com.adventnet.netflow.credential;

import java.util.ArrayList;
import java.util.Arrays;

import javax.servlet.http.HttpServletRequest;

public class NFAScopeHandlerUtil
{
    private static final NFAScopeHandlerUtil INSTANCE = new NFAScopeHandlerUtil();

    public static NFAScopeHandlerUtil getInstance() { return INSTANCE; }

    public boolean isAuthorisedDevice(Integer[] deviceIDs, int deviceType, boolean isReqFromCS) { return false; }

    public boolean isAuthorisedAlertEvent(HttpServletRequest request) { return false; }

    public boolean isReqFromAdminUser() { return false; }

    /** The add-on's ids of the devices of these addresses: none. */
    public Integer[] getDeviceIDs(String deviceIPList) { return new Integer[0]; }

    /** The two routers and the interface of a map link (-1: no such link). */
    public ArrayList getMapLinkIDs(String linkID) { return new ArrayList(Arrays.asList(-1, -1, -1)); }
}
