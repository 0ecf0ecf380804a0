package com.adventnet.me.opmanager.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;

/**
 * Database look-ups of the business views.
 */
public class BusinessViewDBUtil {

    private static BusinessViewDBUtil bvDBUtil = null;

    private BusinessViewDBUtil() {
    }

    public static synchronized BusinessViewDBUtil getInstance() {
        if (bvDBUtil == null) {
            bvDBUtil = new BusinessViewDBUtil();
        }
        return bvDBUtil;
    }

    /** The business view a report or widget is limited to (its ReportDefaultBV row); empty when none. */
    public DataObject getReportDefaultBVDetails(Long reportID) throws DataAccessException {
        return DataAccess.get("ReportDefaultBV", new Criteria(new Column("ReportDefaultBV", "REPORTID"), reportID, QueryConstants.EQUAL));
    }

    /** Whether the device is already placed on the Google map (a MapSymbol of Google_Map.netmap). */
    public boolean isDevExistsinGMap(String deviceName) throws DataAccessException {
        Criteria crit = new Criteria(new Column("MapSymbol", "MAPNAME"), "Google_Map.netmap", QueryConstants.EQUAL).and(new Criteria(new Column("MapSymbol", "OBJNAME"), deviceName, QueryConstants.EQUAL));
        return !DataAccess.get("MapSymbol", crit).isEmpty();
    }
}
