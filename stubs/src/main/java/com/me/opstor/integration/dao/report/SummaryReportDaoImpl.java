// Stand-in for the storage monitoring add-on's summary report reader (a sibling product). The add-on
// is not installed here, so it knows no RAID or tape library: one row a device, none.
package com.me.opstor.integration.dao.report;

import java.util.ArrayList;
import java.util.List;

public class SummaryReportDaoImpl implements SummaryReportDao
{
    public List<List> getRaidDetails(String userName)
    {
        return new ArrayList<List>();
    }

    public List<List> getLibraryDetails(String userName)
    {
        return new ArrayList<List>();
    }
}
