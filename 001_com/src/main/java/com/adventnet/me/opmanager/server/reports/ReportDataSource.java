package com.adventnet.me.opmanager.server.reports;

import com.adventnet.persistence.DataObject;

/**
 * Contract for report data sources: build the report for the given parameters, and copy the
 * source's own rows when a report is copied (Save As).
 */
public interface ReportDataSource {

    public ReportResponse generateReport(ReportParams params) throws DataNotFoundException;

    /**
     * Adds to toWrite the rows this source keeps for originalID, under toCopyID. Returns true on
     * success.
     */
    public boolean copyAs(Object originalID, Object toCopyID, DataObject toWrite) throws ReportException;
}
