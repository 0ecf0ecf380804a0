package com.adventnet.me.opmanager.server.dynamictables;

/**
 * The event table (Event) and its dated archives, kept through DynamicTableHandler.
 */
public class EventTableHandler {

    /** How many event tables (newest first) a report's count and row queries read at most. */
    public static final int TABLE_COUNT_FOR_REPORY_QRY = 10;
}
