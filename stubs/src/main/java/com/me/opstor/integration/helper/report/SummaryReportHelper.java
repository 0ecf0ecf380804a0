// Stand-in for the storage monitoring add-on's summary report helper (com.me.opstor.integration.helper.report,
// a sibling product): the fibre switches' port summary and the disks' summary.
package com.me.opstor.integration.helper.report;

import java.util.List;

public interface SummaryReportHelper
{
    List<List> getSwitchSummary(String userName);

    List getDiskSummaryList(String userName);
}
