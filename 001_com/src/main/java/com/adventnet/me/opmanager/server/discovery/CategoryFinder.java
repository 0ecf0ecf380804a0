package com.adventnet.me.opmanager.server.discovery;

import com.adventnet.me.opmanager.server.category.CategoryHandler;
import com.adventnet.me.opmanager.server.util.OIDDataUtil;
import com.adventnet.me.opmanager.topodb.OpManagerObject;

/**
 * The category a discovered device goes into: the category of its device type's template when
 * that category exists, else the category it already has, else Unknown.
 */
public class CategoryFinder {

    private static CategoryFinder finder = null;

    private CategoryFinder() {
    }

    public static synchronized CategoryFinder getInstance() {
        if (finder == null) {
            finder = new CategoryFinder();
        }
        return finder;
    }

    public String checkAndGetCategory(OpManagerObject opmObj) {
        String category = opmObj.getType() == null ? "" : OIDDataUtil.getInstance().getCategoryName(opmObj.getType());
        if (category != null && category.length() > 0 && CategoryHandler.getInstance().isCategoryPresent(category)) {
            return category;
        }
        category = opmObj.getCategory();
        return category == null || category.trim().length() == 0 ? "Unknown" : category;
    }
}
