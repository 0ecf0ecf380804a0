// Stand-in for the storage monitoring add-on's summary report reader (com.me.opstor.integration.dao.report,
// a sibling product): the storage devices' RAID and tape library rows.
package com.me.opstor.integration.dao.report;

import java.util.List;

public interface SummaryReportDao
{
    List<List> getRaidDetails(String userName);

    List<List> getLibraryDetails(String userName);
}
