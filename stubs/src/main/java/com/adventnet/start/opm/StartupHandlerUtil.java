// Stand-in for the host framework's start-up state: the hold-on flag and the primary/standby role.
package com.adventnet.start.opm;

import com.adventnet.nms.util.NmsUtil;

public class StartupHandlerUtil
{
    private static final StartupHandlerUtil instance = new StartupHandlerUtil();
    private volatile boolean holdOn;

    public static StartupHandlerUtil getInstance()
    {
        return instance;
    }

    public void setHoldOn(boolean holdOn)
    {
        this.holdOn = holdOn;
    }

    public boolean isHoldOn()
    {
        return holdOn;
    }

    public boolean isPrimaryServer()
    {
        return NmsUtil.primaryRole;
    }

    public void updateMailServerSettings()
    {
        NmsUtil.loadMailServerSettings();
    }
}
