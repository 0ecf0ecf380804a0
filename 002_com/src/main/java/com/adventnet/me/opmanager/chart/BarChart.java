package com.adventnet.me.opmanager.chart;

import java.awt.Color;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.StandardLegend;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.renderer.category.BarRenderer;
import org.jfree.chart.renderer.category.StackedBarRenderer;
import org.jfree.chart.title.TextTitle;
import org.jfree.data.category.DefaultCategoryDataset;

/**
 * A bar chart (plain or stacked, vertical or horizontal bars) over a category plot; the caller sets its
 * dataset, axes and colors on the plot and takes the chart with getChart().
 */
public class BarChart {

    private CategoryPlot plot;
    private JFreeChart chart;
    private boolean vertical = true;

    public BarChart() {
        plot = new CategoryPlot(new DefaultCategoryDataset(), new CategoryAxis(null), new NumberAxis(null), new BarRenderer());
        plot.setOrientation(PlotOrientation.VERTICAL);
        chart = new JFreeChart(null, JFreeChart.DEFAULT_TITLE_FONT, plot, true);
    }

    /** Stacked bars put a category's series on one another; otherwise they stand side by side. */
    public void setStacked(boolean stacked) {
        plot.setRenderer(stacked ? new StackedBarRenderer() : new BarRenderer());
    }

    public void setVertical(boolean vertical) {
        this.vertical = vertical;
        plot.setOrientation(vertical ? PlotOrientation.VERTICAL : PlotOrientation.HORIZONTAL);
    }

    public void setTitle(TextTitle title) {
        chart.setTitle(title);
    }

    public void setPlotOutlineColor(Color color) {
        plot.setOutlinePaint(color);
    }

    public void setBackground(Color color) {
        chart.setBackgroundPaint(color);
        plot.setBackgroundPaint(color);
    }

    public void setLegendOutlineColor(Color color) {
        if (chart.getLegend() instanceof StandardLegend) {
            ((StandardLegend) chart.getLegend()).setOutlinePaint(color);
        }
    }

    public void setPlotForegroundAlpha(float alpha) {
        plot.setForegroundAlpha(alpha);
    }

    public void setBackgroundImageAlpha(float alpha) {
        chart.setBackgroundImageAlpha(alpha);
    }

    /** Whether the chart redraws (tells its listeners) when it changes. */
    public void setEnabled(boolean enabled) {
        chart.setNotify(enabled);
    }

    public CategoryPlot getCategoryPlot() {
        return plot;
    }

    public JFreeChart getChart() {
        return chart;
    }

    /** The horizontal axis ranges itself over the data: the value axis when the bars lie horizontally. */
    public void autoRangeHorizontal() {
        if (!vertical) {
            autoRangeValueAxis();
        }
    }

    /** The vertical axis ranges itself over the data: the value axis when the bars stand upright. */
    public void autoRangeVertical() {
        if (vertical) {
            autoRangeValueAxis();
        }
    }

    private void autoRangeValueAxis() {
        ValueAxis axis = plot.getRangeAxis();
        if (axis != null) {
            axis.setAutoRange(true);
        }
    }
}
