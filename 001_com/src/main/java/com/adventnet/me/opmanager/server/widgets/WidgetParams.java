package com.adventnet.me.opmanager.server.widgets;

import com.adventnet.me.opmanager.server.reports.ReportParams;

/**
 * Parameters handed to a widget's generateWidget: the report parameters of its association plus
 * the widget's own name, data source, load type and width on the dashboard.
 */
public class WidgetParams extends ReportParams {

    public String widgetName = null;
    public WidgetDataSource widgetDataSource = null;
    public String loadType = null;
    public int width = 0;

    public WidgetParams() {
        super();
    }
}
