// Stand-in for the host framework's map manager (com.adventnet.nms.mapdb.MapManager): holds the map API whose
// memory is cleared after the map tables are changed directly.
package com.adventnet.nms.mapdb;

public class MapManager {

    public static MapAPI comapi = MapAPI.getInstance();
}
