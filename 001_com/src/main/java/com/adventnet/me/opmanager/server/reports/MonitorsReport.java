package com.adventnet.me.opmanager.server.reports;

/**
 * Top N report and widget of one monitor (the graph of the report's MonitorReport row) across the
 * devices: the devices' minimum, maximum and average values of that monitor over the period.
 */
public class MonitorsReport extends MonitorsNodeReport {

    public MonitorsReport() {
        super();
        this.pageDef = "monitorsList";
        this.widgetForward = "TopNMonitors";
    }
}
