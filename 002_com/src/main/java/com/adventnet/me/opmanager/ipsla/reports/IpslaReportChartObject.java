/*
 * Holds the rows of one report chart, dial or digital meter together with how they are drawn, and
 * flattens them into a plain map for the page. IpslaReportObject creates it around a query's rows,
 * its init hooks set the drawing fields, and getAttributes is called last.
 */
package com.adventnet.me.opmanager.ipsla.reports;

import com.adventnet.me.opmanager.server.availability.TimeObject;

import java.awt.Color;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpSession;

/**
 * A chart, dial or digital meter of a report: the rows it draws and how it draws them (keys of
 * the axes and series, labels, type and size).
 */
public class IpslaReportChartObject {

    public List data = null;
    public TimeObject timeObject = null;
    public HttpSession session = null;
    public PrintWriter out = null;

    public String monitorId = null;
    public String reportTag = null;
    public int chartType = 0;
    public int width = 0;
    public int height = 0;

    public String title = "";
    public String subTitle = "";
    public String xAxisKey = null;
    public String yAxisKey = null;
    public String xAxisLabel = "";
    public String yAxisLabel = "";
    public String[] yAxisKeys = null;
    public String[] yAxisDispNames = null;
    public Color[] yAxisSeriesColors = null;
    public String stackedChartId = null;
    public String legendName = null;

    public String dialValueKey = null;
    public String dialUnit = "";
    public Object dialValue = null;
    public String key = null;
    public String unit = "";

    public String tooltipPattern = null;
    public Properties tooltipSplPattern = null;

    /**
     * A null row list is replaced by an empty one, so code that reads data, such as the dial value
     * lookup, needs no null check.
     */
    public IpslaReportChartObject(List data, TimeObject timeObject, HttpSession session, PrintWriter out) {
        this.data = data != null ? data : new ArrayList();
        this.timeObject = timeObject;
        this.session = session;
        this.out = out;
    }

    /**
     * Each entry is keyed by its field's name, with the rows under "dataset"; timeObject, session,
     * out and the tooltip fields are not copied. Numbers are boxed, and null fields are stored as
     * null values.
     */
    public Map getAttributes() {
        Map attributes = new HashMap();
        attributes.put("monitorId", monitorId);
        attributes.put("reportTag", reportTag);
        attributes.put("chartType", chartType);
        attributes.put("width", width);
        attributes.put("height", height);
        attributes.put("title", title);
        attributes.put("subTitle", subTitle);
        attributes.put("xAxisKey", xAxisKey);
        attributes.put("yAxisKey", yAxisKey);
        attributes.put("xAxisLabel", xAxisLabel);
        attributes.put("yAxisLabel", yAxisLabel);
        attributes.put("yAxisKeys", yAxisKeys);
        attributes.put("yAxisDispNames", yAxisDispNames);
        // Colors go out as "#RRGGBB" text: the mask drops the alpha byte, so Color.RED (getRGB
        // 0xFFFF0000) becomes "#FF0000". Without colors this key is left out, unlike the other
        // fields.
        if (yAxisSeriesColors != null) {
            String[] colors = new String[yAxisSeriesColors.length];
            for (int i = 0; i < colors.length; i++) {
                colors[i] = String.format("#%06X", yAxisSeriesColors[i].getRGB() & 0xFFFFFF);
            }
            attributes.put("yAxisSeriesColors", colors);
        }
        attributes.put("stackedChartId", stackedChartId);
        attributes.put("legendName", legendName);
        attributes.put("dialValueKey", dialValueKey);
        attributes.put("dialUnit", dialUnit);
        attributes.put("dialValue", dialValue);
        attributes.put("key", key);
        attributes.put("unit", unit);
        attributes.put("dataset", data);
        return attributes;
    }
}
