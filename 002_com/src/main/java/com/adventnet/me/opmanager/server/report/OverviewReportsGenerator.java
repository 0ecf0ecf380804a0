/*
 * Builds small vertical bar-chart images for overview reports and returns the name of the saved
 * PNG. Both generateChart overloads turn rows of strings into an insertion-ordered map from a
 * device key to a display name and a Float value. They then pass that map to
 * generateStackedBarGraph, which builds the dataset, styles a BarChart, attaches per-bar links and
 * saves the image through the session. Bar links are matched by position, because getBarLink
 * numbers the map keys in the same order that createCategoryDataset adds columns. The shared
 * instance keeps a color counter between calls, so successive non-availability charts rotate
 * through five colors.
 */
package com.adventnet.me.opmanager.server.report;

import com.adventnet.me.opmanager.chart.BarChart;
import com.adventnet.me.opmanager.chart.OpManagerServletUtilities;
import com.adventnet.me.opmanager.server.availability.AvailabilityColors;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;

import java.awt.Color;
import java.awt.Font;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import javax.servlet.http.HttpSession;

import org.jfree.chart.ChartRenderingInfo;
import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.CategoryLabelPositions;
import org.jfree.chart.entity.StandardEntityCollection;
import org.jfree.chart.title.TextTitle;
import org.jfree.chart.urls.StandardCategoryURLGenerator;
import org.jfree.data.CategoryDataset;
import org.jfree.data.DefaultCategoryDataset;

public class OverviewReportsGenerator {

    private static OverviewReportsGenerator handle = null;
    /**
     * Maps the strings "0" to "4" to "r,g,b" triples. generateStackedBarGraph looks up the entry
     * chosen by colorCode and splits it on commas, so the keys must stay consecutive from "0" and
     * each value needs three integers.
     */
    public HashMap colorMap = null;

    /**
     * Index of the next color to use. It lives on the shared instance, so it carries over from one
     * chart to the next and wraps back to 0 after 4.
     */
    private int colorCode = 0;

    /**
     * Synchronized so that concurrent first calls still create only one instance.
     */
    public static synchronized OverviewReportsGenerator getInstance() {
        if (handle != null) {
            return handle;
        }

        return (handle = new OverviewReportsGenerator());
    }

    private void initialize() {
        colorMap = new HashMap();
        colorMap.put("0", "205,51,215");
        colorMap.put("1", "93,182,255");
        colorMap.put("2", "71,73,151");
        colorMap.put("3", "71,140,47");
        colorMap.put("4", "252,77,38");
    }

    private OverviewReportsGenerator() {
        initialize();
    }

    /**
     * @param dataVector Data containing Vector
     */
    public String generateChart(Vector dataVector, String unitAsRangeLabel, String graphName, HttpSession session, PrintWriter out) {
        LinkedHashMap graphVsData = new LinkedHashMap();
        // Drops the first element from the caller's own Vector, so the caller sees it removed.
        // Each remaining row must be a List with the display name at index 0, a numeric string at
        // index 3 and the map key at index 4. A repeated key replaces the earlier data but keeps
        // the earlier position.
        dataVector.remove(0);
        Enumeration it = dataVector.elements();
        List headerArray = null;
        while (it.hasMoreElements()) {
            headerArray = (List) it.nextElement();
            Hashtable keyVsVal = new Hashtable();
            keyVsVal.put("displayName", headerArray.get(0));
            keyVsVal.put("value", new Float((String) headerArray.get(3)));
            graphVsData.put(headerArray.get(4), keyVsVal);
        }

        return generateStackedBarGraph(new String[]{graphName}, graphVsData, session, out, colorMap, unitAsRangeLabel, graphName);
    }


    /**
     * Works like the Vector overload, but keeps every row and reads the key from index 1 and the
     * value from index 4. A value string that is not a number throws NumberFormatException out of
     * this method.
     */
    public String generateChart(List dataList, String unitAsRangeLabel, String graphName, HttpSession session, PrintWriter out) {
        LinkedHashMap graphVsData = new LinkedHashMap();

        Iterator it = dataList.iterator();
        List headerArray = null;
        while (it.hasNext()) {
            headerArray = (List) it.next();
            Hashtable keyVsVal = new Hashtable();
            keyVsVal.put("displayName", headerArray.get(0));
            keyVsVal.put("value", new Float((String) headerArray.get(4)));
            graphVsData.put(headerArray.get(1), keyVsVal);
        }

        return generateStackedBarGraph(new String[]{graphName}, graphVsData, session, out, colorMap, unitAsRangeLabel, graphName);
    }


    /**
     * @param seriesNames Array for legend names
     * @param graphVsData Data inserted in the chart, keyed by device name.
     */
    public String generateStackedBarGraph(String[] seriesNames, LinkedHashMap graphVsData, HttpSession session, PrintWriter out, HashMap colorMap, String rangeLabel, String chartLabel) {
        // The number of distinct keys sets the axis margins through getWidths.
        int barCnt = graphVsData.size();
        CategoryDataset dataset = createCategoryDataset(seriesNames, graphVsData);
        BarChart stBarChart = new BarChart();
        stBarChart.setStacked(true);
        stBarChart.setVertical(true);
        stBarChart.setTitle((TextTitle) null);
        stBarChart.setPlotOutlineColor(new Color(0xffffff));
        stBarChart.setBackground(new Color(0xffffff));
        stBarChart.setLegendOutlineColor(new Color(0xffffff));
        stBarChart.setPlotForegroundAlpha(0.7f);
        stBarChart.setBackgroundImageAlpha(1.0f);
        stBarChart.setEnabled(true);
        stBarChart.getCategoryPlot().getRangeAxis().setLabel(rangeLabel);
        String catName = " ";
        CategoryAxis catAxis = new CategoryAxis(catName);
        catAxis.setCategoryLabelPositions(CategoryLabelPositions.UP_90);
        catAxis.setCategoryMargin(0.2);
        stBarChart.getCategoryPlot().setDomainAxis(catAxis);
        // Example: three bars get 0.22 on each side, leaving 56% of the axis for the bars.
        double[] widthArr = getWidths(barCnt);
        stBarChart.getCategoryPlot().getDomainAxis().setLowerMargin(widthArr[0]);
        stBarChart.getCategoryPlot().getDomainAxis().setUpperMargin(widthArr[1]);
        stBarChart.getCategoryPlot().setDomainGridlinePaint(new Color(0x999999));
        stBarChart.getCategoryPlot().setDomainGridlinesVisible(true);
        stBarChart.getCategoryPlot().setRangeGridlinesVisible(true);
        // Category index N links to the Nth key of graphVsData. This holds as long as the dataset
        // columns are added in the same map order.
        HashMap linkMap = getBarLink(graphVsData);
        (stBarChart.getCategoryPlot().getRenderer()).setItemURLGenerator(new AtAGReportURLGenerator(linkMap));
        // Availability charts use fixed up/down colors for series 0 and 1 and leave colorCode
        // untouched.
        if (chartLabel.equals("Availability")) { //No I18N
            stBarChart.getCategoryPlot().getRenderer().setSeriesPaint(0, AvailabilityColors.UP);
            stBarChart.getCategoryPlot().getRenderer().setSeriesPaint(1, AvailabilityColors.DOWN);
        } else {
            // cycle through the five configured colors
            if (colorCode > 4) {
                colorCode = 0;
            }
            // Example: with colorCode at 4 the chart gets 252,77,38 and the counter becomes 5, so
            // the next call resets it to 0 and uses 205,51,215.
            String rgbStr = (String) colorMap.get(colorCode + "");
            colorCode++;
            String[] rgbArr = rgbStr.split(",");
            Color c = new Color(Integer.parseInt(rgbArr[0]), Integer.parseInt(rgbArr[1]), Integer.parseInt(rgbArr[2]));
            stBarChart.getCategoryPlot().getRenderer().setSeriesPaint(0, c);

        }

        stBarChart.getCategoryPlot().setDataset(dataset);

        JFreeChart chart = stBarChart.getChart();
        chart.setBackgroundPaint(Color.white);
        chart.setTitle(new TextTitle(NmsUtil.GetString(chartLabel), new Font("Helvitica", Font.BOLD, 11))); //NO I18N

        // The chart has no legend, so only the title and the range label identify the data.
        chart.setLegend(null);
        stBarChart.autoRangeHorizontal();
        stBarChart.autoRangeVertical();
        try {
            ChartRenderingInfo info = new ChartRenderingInfo(new StandardEntityCollection());
            // Saves a 310×275 PNG tied to the session and returns its file name. The HTML image
            // map is written only when a writer is given. Any failure is logged and the method
            // returns null.
            String RxFilename = OpManagerServletUtilities.saveChartAsPNG(chart, 310, 275, info, session);
            if (out != null) {
                ChartUtilities.writeImageMap(out, RxFilename, info);
                out.flush();
            }
            return RxFilename;
        } catch (Exception e) {
            OpManagerLogger.printLog(1, "Error while Creating Graph." + e); //NO I18N
        }
        return null;

    }

    /**
     * Picks the lower and upper domain-axis margins as fractions of the axis, so that few bars sit
     * near the middle. For one bar, 0.45 on each side leaves 10% of the axis for it. For six or
     * more bars the margins are 0.05 each. A size of 0 or below leaves both margins at 0.0.
     */
    private double[] getWidths(int size) {
        double[] widthArr = new double[2];
        if (size == 1) {
            widthArr[0] = 0.45;
            widthArr[1] = 0.45;
        }
        if (size == 2) {
            widthArr[0] = 0.32;
            widthArr[1] = 0.32;
        }
        if (size == 3) {
            widthArr[0] = 0.22;
            widthArr[1] = 0.22;
        }
        if (size == 4) {
            widthArr[0] = 0.12;
            widthArr[1] = 0.24;
        }
        if (size == 5) {
            widthArr[0] = 0.1;
            widthArr[1] = 0.16;
        }
        if (size >= 6) {
            widthArr[0] = 0.05;
            widthArr[1] = 0.05;
        }
        return widthArr;
    }

    private CategoryDataset createCategoryDataset(String[] seriesNames, LinkedHashMap graphVsData) {
        Double zero = new Double(0);
        DefaultCategoryDataset dataset = new DefaultCategoryDataset();
        for (int i = 0; i < seriesNames.length; i++) {
            String eachName = seriesNames[i];
            Set timeSet = graphVsData.keySet();
            Iterator it = timeSet.iterator();
            String deviceName = null;
            while (it.hasNext()) {
                deviceName = (String) it.next();
                Hashtable keyVsVal = (Hashtable) graphVsData.get(deviceName);
                // Negative values are clamped to zero, so -2.5 is plotted as 0.
                Double dval = new Double(((Float) keyVsVal.get("value")).doubleValue());
                if (dval < 0) {
                    dval = zero;
                }
                // The column label is the display name passed through trimName with 15. Two rows
                // whose labels come out equal share one column.
                dataset.addValue(dval, seriesNames[i], OpManagerDBUtil.getInstance().trimName((String) keyVsVal.get("displayName"), 15));
                if (seriesNames[i].equals("Unavailable")) {  //No I18N
                    dataset.addValue(100 - dval.doubleValue(), seriesNames[i], OpManagerDBUtil.getInstance().trimName((String) keyVsVal.get("displayName"), 15));
                }
            }
        }
        return dataset;
    }

    /**
     * Ignores the dataset and the series and links each bar to the device key stored for its
     * category index. An index missing from linkMap puts the text null into the URL.
     */
    static class AtAGReportURLGenerator extends StandardCategoryURLGenerator {

        HashMap linkMap = null;

        public AtAGReportURLGenerator(HashMap linkMap) {
            this.linkMap = linkMap;
        }

        public String generateURL(CategoryDataset dataset, int series, int category) {
            String link = "";
            String deviceName = (String) linkMap.get(String.valueOf(category));
            // The device key is appended as it is, without URL encoding.
            link = "/reports/AtAGlanceReports.do?deviceName=" + deviceName + "&domainRange=twfourhours";
            return link;
        }

    }

    /**
     * Numbers the keys "0", "1", … in the map's iteration order, matching the column indexes
     * JFreeChart passes to generateURL.
     */
    private HashMap getBarLink(LinkedHashMap graphVsData) {
        HashMap linkMap = new HashMap();
        Set timeSet = graphVsData.keySet();
        Iterator it = timeSet.iterator();
        String deviceName = null;
        int i = 0;
        while (it.hasNext()) {
            deviceName = (String) it.next();
            linkMap.put(i + "", deviceName);
            i++;
        }
        return linkMap;
    }

}
