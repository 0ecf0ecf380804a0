// Stand-in for the host framework's FrameworkAPI: loads the host's message bundle for the server's language and
// country (NmsUtil.language, NmsUtil.country) and marks the framework initialized.
package com.adventnet.nms.util;

import java.util.Locale;

public class FrameworkAPI
{
    private static Locale locale = Locale.getDefault();
    private static boolean initialized = false;

    public static void initializeResourceBundle()
    {
        locale = new Locale(NmsUtil.language, NmsUtil.country);
    }

    public static Locale getLocale()
    {
        return locale;
    }

    public static void init()
    {
        initialized = true;
    }

    public static boolean isInitialized()
    {
        return initialized;
    }
}
