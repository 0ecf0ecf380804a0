package com.calvodex.opmanager.hardwaremonitoring.reports;

import com.adventnet.me.opmanager.server.reports.ReportDataSource;

/**
 * The hardware monitoring reports (a device's sensors by component): the data source named by the
 * report data source row whose class this is. The reports API puts the chosen component in the export header.
 */
public abstract class HardwareReport implements ReportDataSource {
}
