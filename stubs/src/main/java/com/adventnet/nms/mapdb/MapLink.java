// Stand-in for the host framework's map link (com.adventnet.nms.mapdb.MapLink): a line between two symbols of a
// map, held as its properties (name, mapName, source, dest, objName, ...).
package com.adventnet.nms.mapdb;

import java.util.Properties;

public class MapLink extends MapSymbol {

    public MapLink() {
    }

    public MapLink(Properties p) {
        super(p);
    }
}
