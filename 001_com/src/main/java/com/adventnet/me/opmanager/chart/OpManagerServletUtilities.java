package com.adventnet.me.opmanager.chart;

import com.adventnet.nms.util.PureUtils;

import java.io.File;

import javax.servlet.http.HttpSession;

import org.jfree.chart.ChartRenderingInfo;
import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;

/**
 * Files of the web client's charts and exports.
 */
public class OpManagerServletUtilities {

    /** Creates the temp directory under the server home, where exports are written. */
    public static void createTempDir() {
        new File(PureUtils.rootDir + File.separator + "temp").mkdirs();
    }

    /**
     * Saves the chart as a PNG in the temp directory (named after the session, when there is one) and returns
     * the file's name.
     */
    public static String saveChartAsPNG(JFreeChart chart, int width, int height, ChartRenderingInfo info, HttpSession session) throws java.io.IOException {
        createTempDir();
        String prefix = "chart-" + (session != null ? session.getId() + "-" : "");
        File file = File.createTempFile(prefix, ".png", new File(PureUtils.rootDir + File.separator + "temp"));
        ChartUtilities.saveChartAsPNG(file, chart, width, height, info);
        return file.getName();
    }
}
