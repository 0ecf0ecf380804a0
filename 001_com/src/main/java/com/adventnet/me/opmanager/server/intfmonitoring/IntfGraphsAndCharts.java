package com.adventnet.me.opmanager.server.intfmonitoring;

import com.adventnet.me.opmanager.chart.OpManagerServletUtilities;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.PureUtils;

import java.io.File;
import java.io.PrintWriter;
import java.util.Date;
import java.util.Hashtable;
import java.util.Properties;

import javax.servlet.http.HttpSession;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.data.time.Millisecond;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;

/**
 * The interface graphs drawn as images.
 */
public class IntfGraphsAndCharts {

    private static IntfGraphsAndCharts instance = null;

    private IntfGraphsAndCharts() {
    }

    public static synchronized IntfGraphsAndCharts getInstance() {
        if (instance == null) {
            instance = new IntfGraphsAndCharts();
        }
        return instance;
    }

    /**
     * Draws the interface's series (prop: "CollectionTime" the sample times, each title its values)
     * as a time chart of the graph details' Width, Height and yAxisText, stored as a PNG image in
     * the server's temp folder; "FileStr" gives the stored image's path (empty when it cannot be drawn).
     */
    public Properties getIntfAreaGraph(Long moID, String[] titles, PrintWriter out, HttpSession session, Hashtable graphDetails, Properties prop, boolean isPWriterNeeded, boolean isZoom) {
        Properties toRet = new Properties();
        Long[] times = (Long[]) prop.get("CollectionTime");
        TimeSeriesCollection dataset = new TimeSeriesCollection();
        for (String title : titles) {
            Double[] values = (Double[]) prop.get(title);
            TimeSeries series = new TimeSeries(title, Millisecond.class);
            for (int i = 0; values != null && i < values.length; i++) {
                series.addOrUpdate(new Millisecond(new Date(times[i])), values[i]);
            }
            dataset.addSeries(series);
        }
        JFreeChart chart = ChartFactory.createTimeSeriesChart(null, null, (String) graphDetails.get("yAxisText"), dataset, true, false, false);
        try {
            toRet.setProperty("FileStr", PureUtils.rootDir + File.separator + "temp" + File.separator + OpManagerServletUtilities.saveChartAsPNG(chart, Integer.parseInt((String) graphDetails.get("Width")), Integer.parseInt((String) graphDetails.get("Height")), null, session));
        } catch (Exception e) {
            OpManagerLogger.printErr(2, "IntfGraphsAndCharts: cannot draw the graph of interface " + moID, e);
            toRet.setProperty("FileStr", "");
        }
        return toRet;
    }
}
