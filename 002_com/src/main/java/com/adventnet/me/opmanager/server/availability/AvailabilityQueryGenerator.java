package com.adventnet.me.opmanager.server.availability;

import com.adventnet.me.opmanager.server.reports.ReportParams;

import java.util.Iterator;

/**
 * The availability reports' queries: the down time the devices and interfaces had in a report's window, read
 * from the window's availability tables (a row per element and hour or day, ELEMENTDOWN the seconds it was down).
 */
public class AvailabilityQueryGenerator {

    private static AvailabilityQueryGenerator queryGen = null;

    private AvailabilityQueryGenerator() {
    }

    public static synchronized AvailabilityQueryGenerator getInstance() {
        if (queryGen == null) {
            queryGen = new AvailabilityQueryGenerator();
        }
        return queryGen;
    }

    /**
     * The devices' periods with down time in the window: element, its name and display name, the period's time
     * and its down seconds, by element and time; with the report's device (params.deviceName) the query takes it
     * as its one parameter.
     */
    public String downTimeQuery(ReportParams params, TimeObject tObj) {
        return downTimeQuery(params, tObj, " INNER JOIN OpManagerObject opm ON opm.NAME=mo.NAME");
    }

    /** As downTimeQuery, for the interfaces (the report's device is then an interface). */
    public String downTimeQueryInterfaces(ReportParams params, TimeObject tObj) {
        return downTimeQuery(params, tObj, " INNER JOIN SnmpInterface si ON si.NAME=mo.NAME");
    }

    private String downTimeQuery(ReportParams params, TimeObject tObj, String kindJoin) {
        StringBuilder union = new StringBuilder();
        for (Iterator it = tObj.tablesList.iterator(); it.hasNext();) {
            union.append(union.length() > 0 ? " UNION ALL " : "").append("select ELEMENTID, COLLECTIONTIME, ELEMENTDOWN from ").append(it.next())
                    .append(" where ELEMENTDOWN > 0 and COLLECTIONTIME > '").append(tObj.startTime).append("' and COLLECTIONTIME <= '").append(tObj.endTime).append("'");
        }
        if (union.length() == 0) {
            union.append("select cast(null as bigint) as ELEMENTID, cast(null as timestamp) as COLLECTIONTIME, cast(null as bigint) as ELEMENTDOWN where false");
        }
        return "select av.ELEMENTID, mo.NAME, coalesce(mo.DISPLAYNAME, mo.NAME), av.COLLECTIONTIME, av.ELEMENTDOWN from (" + union + ") av INNER JOIN ManagedObject mo ON mo.MOID=av.ELEMENTID" + kindJoin
                + (params.deviceName != null ? " where mo.NAME=?" : "") + " order by 3, av.ELEMENTID, av.COLLECTIONTIME";
    }
}
