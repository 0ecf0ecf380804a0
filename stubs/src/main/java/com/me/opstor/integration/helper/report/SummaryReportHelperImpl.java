// Stand-in for the storage monitoring add-on's summary report helper (a sibling product). The add-on is
// not installed here: no fibre switch, and a disk summary of zero disks (total, online, offline, spare).
package com.me.opstor.integration.helper.report;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SummaryReportHelperImpl implements SummaryReportHelper
{
    public List<List> getSwitchSummary(String userName)
    {
        return new ArrayList<List>();
    }

    public List getDiskSummaryList(String userName)
    {
        return new ArrayList(Arrays.asList("0", "0", "0", "0"));
    }
}
