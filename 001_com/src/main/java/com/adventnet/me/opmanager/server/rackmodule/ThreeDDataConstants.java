/*
 * Holds the lookup tables used by the rack import. CSV headers and product field names map to the
 * public field names of ThreeDDataObject, and import source names map to fully qualified class
 * names. A single static JSONObject collects import errors keyed by object name. All maps are
 * filled once in the static initializer.
 */
package com.adventnet.me.opmanager.server.rackmodule;

import java.util.HashMap;

import org.json.JSONObject;

public class ThreeDDataConstants {
        /**
         * Keys are CSV header names and values are ThreeDDataObject field names set by reflection,
         * so each value must match a public field exactly.
         */
        public static final HashMap<String,String> CUSTOM_VS_RACKDATA=new HashMap<String, String>();
        public static final HashMap<String,String> PRODUCTVSCLASSNAME;
        public static final HashMap<String,String> DEVICE42VSOPM;
        /**
         * Shared by every import call; each failure adds a name-to-message entry, and a later
         * failure for the same name replaces the earlier message.
         */
        public static JSONObject error=new JSONObject();
   static{
        CUSTOM_VS_RACKDATA.put("RackName","rackname");
        CUSTOM_VS_RACKDATA.put("RackOrder","racknumbering");
        CUSTOM_VS_RACKDATA.put("RackLength","racklength");
        CUSTOM_VS_RACKDATA.put("Orientation","rackorientation");
        CUSTOM_VS_RACKDATA.put("RackBreadth","rackbreath");
        CUSTOM_VS_RACKDATA.put("DeviceName","deviceName");
        // Both DeviceName and IpAddress feed the same field, so whichever column comes later in a
        // row wins.
        CUSTOM_VS_RACKDATA.put("IpAddress","deviceName");
        CUSTOM_VS_RACKDATA.put("DeviceUnitSize","unitsize");
        CUSTOM_VS_RACKDATA.put("DevicePosition","unitPosition");
        CUSTOM_VS_RACKDATA.put("DeviceColor","imageName");
        CUSTOM_VS_RACKDATA.put("Netmask","netmask");
        CUSTOM_VS_RACKDATA.put("FloorName","floorName");
        CUSTOM_VS_RACKDATA.put("FloorLength","floorlength");
        CUSTOM_VS_RACKDATA.put("FloorWidth","floorwidth");
        CUSTOM_VS_RACKDATA.put("Colour","colour");
        CUSTOM_VS_RACKDATA.put("TileColour","tilecolour");
        CUSTOM_VS_RACKDATA.put("TileWidth","tilewidth");
        CUSTOM_VS_RACKDATA.put("TileLength","tilelength");
        // The Yaxis header fills the Z coordinate field.
        CUSTOM_VS_RACKDATA.put("Xaxis","rackposX");
        CUSTOM_VS_RACKDATA.put("Yaxis","rackposZ");
        
        PRODUCTVSCLASSNAME=new HashMap<String, String> ();
         PRODUCTVSCLASSNAME.put("Device42","com.adventnet.me.opmanager.server.rackmodule.Device423DObject");
         PRODUCTVSCLASSNAME.put("RackMonkey","com.adventnet.me.opmanager.server.rackmodule.RackMonkeyRackObject");
         PRODUCTVSCLASSNAME.put("CSV","com.adventnet.me.opmanager.server.rackmodule.CustomCSV3DObject");
         PRODUCTVSCLASSNAME.put("RackTables","com.adventnet.me.opmanager.server.rackmodule.RackTables3DObject");
         
         // Maps product column names onto the same ThreeDDataObject fields.
         DEVICE42VSOPM=new HashMap<String, String>();
         DEVICE42VSOPM.put("start_at","unitPosition");
         DEVICE42VSOPM.put("rack","rackname");
         DEVICE42VSOPM.put("orientation","rackorientation");
         DEVICE42VSOPM.put("device","deviceName");
       }
}
