// Stand-in for the host framework's map front end (com.adventnet.nms.fe.map.MapFE): hands out the map session
// through which the web client changes maps.
package com.adventnet.nms.fe.map;

public class MapFE
{
    private static final MapSessionBean SESSION = new MapSessionBean();

    public static MapSessionBean getMapSession()
    {
        return SESSION;
    }
}
