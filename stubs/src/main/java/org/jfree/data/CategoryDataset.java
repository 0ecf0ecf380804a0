// Stands in for org.jfree.data.CategoryDataset of the JFreeChart releases before the data package was split
// (not served): the same table of values by row and column key, now org.jfree.data.category.CategoryDataset.
package org.jfree.data;

public interface CategoryDataset extends org.jfree.data.category.CategoryDataset {
}
