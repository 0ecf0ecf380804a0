// Stand-in for the host framework's message lookup: no message bundles ship here, so a message
// is its key, with any arguments appended in the key's {n} places.
package com.adventnet.i18n;

import java.text.MessageFormat;

public class I18N
{
    public static String getMsg(String key, Object... args)
    {
        if (key == null || args == null || args.length == 0)
        {
            return key;
        }
        return MessageFormat.format(key, args);
    }
}
