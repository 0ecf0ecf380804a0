// Stand-in for the firewall-analysis product's cloud-usage reports (a sibling product, not
// installed): the reports have no rows.
package com.adventnet.fa.server.api;

import java.util.Map;

import org.json.JSONArray;

public class FwCloudDataUtil
{
    private static final FwCloudDataUtil INSTANCE = new FwCloudDataUtil();

    public static FwCloudDataUtil getInstance() { return INSTANCE; }

    public void calculateStartAndEndTime(Map reportContext) { }

    public static JSONArray getTableJsonArrayObject(String reportName, Map reportContext) { return new JSONArray(); }
}
