package com.adventnet.me.opmanager.server.util;

import java.sql.Timestamp;

/**
 * A time in milliseconds as a database timestamp; its text is the SQL timestamp literal
 * (yyyy-mm-dd hh:mm:ss.fff).
 */
public class OpManagerTimeStamp extends Timestamp {

    public OpManagerTimeStamp(long millis) {
        super(millis);
    }
}
