package com.adventnet.me.opmanager.server.dynamictables;

import java.util.List;

/**
 * The tables the BGP peer flaps (MOID, PeerAddress, FlapStartTime, FlapEndTime) are kept in: the
 * BgpFlaps table and its dated archives, found through MetaTable.
 */
public class BgpFlapsTableHandler {

    public static final String LOOKUP_TABLE = "BgpFlaps";

    private static BgpFlapsTableHandler instance = null;

    public static synchronized BgpFlapsTableHandler getInstance() {
        if (instance == null) {
            instance = new BgpFlapsTableHandler();
        }
        return instance;
    }

    /** The flap tables holding the period, oldest first. */
    public List<String> getArchiveTables(long startTime, long endTime) {
        return DynamicTableHandler.getInstance().getTables(LOOKUP_TABLE, startTime, endTime);
    }
}
