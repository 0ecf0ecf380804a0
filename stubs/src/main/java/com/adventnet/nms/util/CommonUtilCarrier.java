// Stand-in for the host framework's shared utility carrier (com.adventnet.nms.util.CommonUtilCarrier): message texts
// and the error log.
package com.adventnet.nms.util;

public class CommonUtilCarrier
{
    private static final CommonUtilCarrier instance = new CommonUtilCarrier();

    public static CommonUtilCarrier getInstance()
    {
        return instance;
    }

    /** The text of the message key (the key itself when it has no text). */
    public String GetString(String key)
    {
        return NmsUtil.GetString(key);
    }

    public void err(String message)
    {
        NmsLogMgr.MISCERR.log(message, 1);
    }
}
