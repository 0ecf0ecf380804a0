// Stand-in for the host framework's resource bundle loader: loads the program's message bundle
// (conf/OpManagerResources_<locale>.properties) for a locale, falling back to the default bundle.
package com.adventnet.management.i18n;

import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.concurrent.ConcurrentHashMap;

public class AdventNetResourceBundle
{
    private static final AdventNetResourceBundle INSTANCE = new AdventNetResourceBundle();
    private final Map<String, ResourceBundle> bundles = new ConcurrentHashMap<>();

    public static AdventNetResourceBundle getInstance()
    {
        return INSTANCE;
    }

    public ResourceBundle loadBundleForLocale(String locale)
    {
        return bundles.computeIfAbsent(locale == null ? "" : locale, l -> {
            try {
                return ResourceBundle.getBundle("conf.OpManagerResources", Locale.forLanguageTag(l.replace('_', '-')));
            } catch (Exception e) {
                return null;
            }
        });
    }
}
