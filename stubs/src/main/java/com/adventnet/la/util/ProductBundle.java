// Stand-in for the log-analysis framework's message bundle (sibling product).
package com.adventnet.la.util;

public class ProductBundle
{
    private static final ProductBundle INSTANCE = new ProductBundle();

    public static ProductBundle getInstance() { return INSTANCE; }
}
