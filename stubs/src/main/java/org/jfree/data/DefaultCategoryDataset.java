// Stands in for org.jfree.data.DefaultCategoryDataset of the JFreeChart releases before the data package was
// split (not served): hands everything on to org.jfree.data.category.DefaultCategoryDataset.
package org.jfree.data;

public class DefaultCategoryDataset extends org.jfree.data.category.DefaultCategoryDataset implements CategoryDataset {
}
