// Stand-in for the address-manager (sibling product) message lookup: the server's own messages.
package com.adventnet.netutils.fw.i18n;

import com.adventnet.nms.util.NmsUtil;

public class I18nUtil
{
    public static String getMsg(String key) { return NmsUtil.GetString(key); }
}
