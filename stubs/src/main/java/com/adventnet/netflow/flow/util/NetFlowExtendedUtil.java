// Stand-in for the flow-analysis add-on's helper (com.adventnet.netflow.flow.util.NetFlowExtendedUtil, a sibling
// product). The add-on is not installed: no alarm comes from it and it holds no template mappings.
package com.adventnet.netflow.flow.util;

import java.util.Properties;

public class NetFlowExtendedUtil
{
    private static NetFlowExtendedUtil instance = new NetFlowExtendedUtil();

    public static NetFlowExtendedUtil getInstance()
    {
        return instance;
    }

    /** No alarm comes from the add-on while it is not installed. */
    public boolean isAlarmFromNFA(String alarmCode)
    {
        return false;
    }

    /** The add-on's report attachment for its alarm: none without the add-on. */
    public Object getEmailAttachmentForNFAAlert(Properties alertProps, boolean forMail)
    {
        return null;
    }

    public void deleteNotificationTemplateMappingInNFA(Long[] templateIds)
    {
    }

    /** Without the add-on no user is restricted from its sources. */
    public boolean showWebAlarmForNFAAlert(String source, long userId)
    {
        return true;
    }
}
