package com.adventnet.me.opmanager.server.report;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;

import java.io.PrintWriter;
import java.util.Iterator;
import java.util.Properties;

import javax.servlet.http.HttpSession;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.servlet.ServletUtilities;
import org.jfree.data.general.DefaultPieDataset;

/**
 * The availability charts: an element's shares of time in each state as a pie.
 */
public class AvailabilityStatistics {

    private static AvailabilityStatistics availStats = null;

    private AvailabilityStatistics() {
    }

    public static synchronized AvailabilityStatistics getInstance() {
        if (availStats == null) {
            availStats = new AvailabilityStatistics();
        }
        return availStats;
    }

    /**
     * Draws the shares (state name to percent) as a pie chart of the graph properties' Width and
     * Height ("3D" for a 3D pie, "timeRange" as its title), stored as a PNG image for the session;
     * gives the path the image is shown from, or null when there are no shares.
     */
    public String storeAvailAsImage(Properties availProps, Properties graphProps, String userName, String title, HttpSession session, PrintWriter out, String imageMap) {
        if (availProps == null || availProps.isEmpty()) {
            return null;
        }
        DefaultPieDataset dataset = new DefaultPieDataset();
        for (Iterator it = availProps.keySet().iterator(); it.hasNext();) {
            String state = (String) it.next();
            dataset.setValue(NmsUtil.GetString(state), Double.valueOf(availProps.getProperty(state)));
        }
        String chartTitle = graphProps.getProperty("timeRange", title);
        JFreeChart chart = "true".equals(graphProps.getProperty("3D")) ? ChartFactory.createPieChart3D(chartTitle, dataset, true, false, false)
                : ChartFactory.createPieChart(chartTitle, dataset, true, false, false);
        try {
            String fileName = ServletUtilities.saveChartAsPNG(chart, Integer.parseInt(graphProps.getProperty("Width", "300")), Integer.parseInt(graphProps.getProperty("Height", "200")), session);
            return "/servlet/DisplayChart?filename=" + fileName;
        } catch (Exception e) {
            OpManagerLogger.printErr(2, "AvailabilityStatistics: cannot store the availability chart", e);
            return null;
        }
    }
}
