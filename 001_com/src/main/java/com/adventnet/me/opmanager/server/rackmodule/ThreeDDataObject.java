/*
 * Carries one CSV row's rack, device and floor values as public mutable fields with defaults,
 * filled by reflection through Import3DDataUtil.processRackObject, which needs the fields to be
 * public.
 */
package com.adventnet.me.opmanager.server.rackmodule;

import java.util.Properties;

public class ThreeDDataObject {

    public String rackname;
    public String racknumbering="true";
    public int racklength = 42;
    public String rackorientation="FrontBack";
    public int rackbreath=1;
    public Properties rackprop;
    public int unitsize=2;
    /**
     * -1 marks an unset position and makes Import3DDataUtil search the rack for a free unit.
     */
    public int unitPosition=-1;
    public String imageName;
    public String deviceName;
    public String floorName;
    public int floorlength=360;
    public int floorwidth=360;
    public String colour="0xFFFFFF";
    public String tilecolour="0x003856";
    public int tilewidth=30;
    public int tilelength=30;
    public Properties floorprop;
    public int rackposX;
    public int rackposZ;
    public String ipaddress;
    public String name;
    public String type;
    private StringBuilder sb = new StringBuilder("255.255");
    public String netmask=sb.append(".255.0").toString();
}
