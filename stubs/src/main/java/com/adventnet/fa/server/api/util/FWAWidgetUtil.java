// Stand-in for the firewall-analysis product's dashboard-widget data (a sibling product, not
// installed): its traffic and security widgets have no data and no sub headers.
package com.adventnet.fa.server.api.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FWAWidgetUtil
{
    private static final FWAWidgetUtil INSTANCE = new FWAWidgetUtil();

    public static FWAWidgetUtil getInstance() { return INSTANCE; }

    public void setColoringValuesInMap(Object widgetParams, Object widgetResponse) { }

    public void setSubHeaderDetailsInMap(Object widgetParams, Object widgetResponse, Object userID) { }

    public Map getVerBarWidgetData(String category, String timeFrame, String deviceID, String topN) { return new HashMap(); }

    public List getFwaWidgetData(String category, String timeFrame, String deviceID, String topN, String value) { return new ArrayList(); }

    public Map getLiveWidgetData(Map reportContext) { return new HashMap(); }
}
