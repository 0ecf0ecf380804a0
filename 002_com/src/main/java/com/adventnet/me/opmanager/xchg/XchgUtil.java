package com.adventnet.me.opmanager.xchg;

import com.adventnet.me.opmanager.server.util.CustomGraphInfoParser;

import java.util.Properties;

/**
 * The Exchange server monitors: their graphs stand in XCHGMONITORS, grouped by module.
 */
public class XchgUtil {

    private static XchgUtil xchgUtil = null;

    private XchgUtil() {
    }

    public static synchronized XchgUtil getInstance() {
        if (xchgUtil == null) {
            xchgUtil = new XchgUtil();
        }
        return xchgUtil;
    }

    /** The Exchange monitor modules: module name to the name it is shown under. */
    public Properties getAllXchgModulesAndDispNamesAsProps() {
        return CustomGraphInfoParser.getInstance().getModulesAndDispNames("XCHGMONITORS");
    }
}
