package com.adventnet.me.opmanager.server.util;

/**
 * Keys of a graph's (monitor's) properties, as CustomGraphInfoParser reads them from GRAPHDETAILS
 * and DataCollectionForDevice turns them into polls.
 */
public class GraphConstants
{
    public static final String GRAPHID = "GRAPHID";
    public static final String GRAPHNAME = "GRAPHNAME";
    public static final String DISPLAYNAME = "DISPLAYNAME";
    public static final String YAXISTEXT = "YAXISTEXT";
    public static final String OID = "OID";
    public static final String PROTOCOLNAME = "PROTOCOLNAME";
    public static final String TIMEINTERVAL = "TIMEINTERVAL";
    public static final String GRAPHTYPENAME = "GRAPHTYPENAME";
    public static final String THRESHOLDENABLED = "THRESHOLDENABLED";
    public static final String THRESHOLDNAME = "THRESHOLDNAME";
    public static final String FAILURETHRESHOLD = "FAILURETHRESHOLD";

    /** The data type (GRAPHDETAILS.DATATYPE) of graphs whose values are absolute counts, drawn as bars. */
    public static final int BAR = 2;
}
