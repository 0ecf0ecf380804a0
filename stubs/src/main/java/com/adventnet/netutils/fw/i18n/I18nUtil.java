// Stand-in for the address-manager (sibling product) message lookup: the server's own messages.
package com.adventnet.netutils.fw.i18n;

import com.adventnet.nms.util.NmsUtil;

public class I18nUtil
{
    public static String getMsg(String key) { return NmsUtil.GetString(key); }

    /** The message of the key with {0}, {1}, ... filled in with the arguments. */
    public static String getMsg(String key, Object[] args) { return java.text.MessageFormat.format(NmsUtil.GetString(key), args); }

    public static String getGenPropI18nValue(String key) { return NmsUtil.GetString(key); }
}
