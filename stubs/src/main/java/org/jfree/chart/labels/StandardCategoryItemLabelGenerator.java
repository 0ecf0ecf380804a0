// Stands in for org.jfree.chart.labels.StandardCategoryItemLabelGenerator of the older JFreeChart releases
// (not served): the item label and tooltip of a category chart, made by 0.9.21's StandardCategoryLabelGenerator.
package org.jfree.chart.labels;

public class StandardCategoryItemLabelGenerator extends StandardCategoryLabelGenerator implements CategoryToolTipGenerator {

    public String generateToolTip(org.jfree.data.category.CategoryDataset data, int series, int category) {
        return generateLabelString(data, series, category);
    }
}
