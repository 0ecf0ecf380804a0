package com.adventnet.me.opmanager.server.widgets;

import com.adventnet.me.opmanager.server.reports.ReportResponse;

/**
 * What a widget's generateWidget returns: the data, headers and additional data of a report
 * response, and the view to forward to.
 */
public class WidgetResponse extends ReportResponse {

    public WidgetResponse() {
        super();
    }
}
