package com.adventnet.me.opmanager.ipsla.reports;

import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jfree.chart.labels.StandardCategoryItemLabelGenerator;
import org.jfree.data.CategoryDataset;

/**
 * Class : CategoryChartTooltipGenerator
 * Extends : StandardCategoryItemLabelGenerator.
 * This class is used to generate specific tooltips for Bar and Pie charts
 * using patterns with placeholders like $series as :
 * PingAvail&$id=1
 * "&id=$category please select&startdate=$value"

 */
public class CategoryChartTooltipGenerator extends
StandardCategoryItemLabelGenerator {

/**
 * Supplies the per-row data used to fill $key placeholders beyond $category, $value and $series.
 */
private IpslaReportChartObject  chartInfo = null;

    /**
     * Field toolTipPattern
     */
    private String toolTipPattern = null;

    /**
     * Field specialPatterns
     */
    private Properties specialPatterns = null;

    /**
     * Field nf
     */
    private NumberFormat nf = null;

    /**
     * Constructor : CategoryChartTooltipGenerator
     *
     * @param chartObeject of type IpslaReportChartObject
     */
    public CategoryChartTooltipGenerator(
            IpslaReportChartObject chartObeject) {
       
        this.chartInfo = chartObeject;
        this.toolTipPattern = chartInfo.tooltipPattern;
        this.specialPatterns = chartInfo.tooltipSplPattern;

        if (this.specialPatterns == null) {
            this.specialPatterns = new Properties();
        }

        // Locale.US with at most two fraction digits renders 1234.567 as "1,234.57" whatever the
        // server locale.
        this.nf = NumberFormat.getInstance(Locale.US);
        this.nf.setMaximumFractionDigits(2);
    }

    /**
     * Method : generateToolTip
     *
     * @param data of type CategoryDataset
     * @param series of type int
     * @param category of type int
     *
     * @return the tooltip text, or null if the value is missing
     */
    public String generateToolTip(CategoryDataset data, int series,
                                  int category) {
     
        String seriesStr= data.getRowKey(series).toString();
        String pattern = null;
        // A series-specific pattern overrides the default; with neither, the superclass tooltip is
        // used.
        pattern = this.specialPatterns.getProperty(seriesStr, this.toolTipPattern);

        if (pattern == null) {
           
            return super.generateToolTip(data, series, category);
        }

        Number value = data.getValue(series, category);

        if (value == null) {
     
            return null;
        }

        // The fixed placeholders are replaced first so the row-data pass only sees the keys still
        // left.
        pattern = this.findAndReplaceAll(pattern, "\\$category",
                                         data.getColumnKey(category).toString());
        pattern = this.findAndReplaceAll(pattern, "\\$value",
                                         this.nf.format(value.doubleValue()));
        pattern = this.findAndReplaceAll(pattern, "\\$series", seriesStr);
        pattern = this.findAndReplaceAll(pattern, category);
     

       
        
        return pattern;
    }

    /* Replace every match of the regex find in source */
    private String findAndReplaceAll(String source, String find,
                                     String replace) {
        // The replacement is used as a regex replacement, so a "$" or "\" in a category or series
        // name is taken as a group reference or escape.
        return Pattern.compile(find).matcher(source).replaceAll(replace);
    }
    

    /* Get $ values from the stored data object, replace them with the actual  values */
    private String findAndReplaceAll(String source, int rowIndex) {

        // The category index is used as the row index into chart data; a missing row leaves the
        // placeholders as they are.
        List data = chartInfo.data;
        if (data == null || data.isEmpty() || data.size() <= rowIndex) {
            return source;
        }
        Map rowData = (Map) data.get(rowIndex);
        String keyPattern = "\\$(\\w+)";

        Matcher matcher = Pattern.compile(keyPattern).matcher(source);

        String key = null;
        String value = null;

        while (matcher.find()) {

            key = matcher.group(1);
            // A key absent from the row becomes the text "null".
            value = rowData.get(key) + "";
           // replaceAll with "$key" also hits longer keys sharing the prefix, so $id would also
           // rewrite part of $idx.
           source = source.replaceAll("\\$" + key, value);
        }
        return source;
    }
    
}
