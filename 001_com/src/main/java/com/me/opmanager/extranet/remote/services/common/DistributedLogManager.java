package com.me.opmanager.extranet.remote.services.common;

import com.adventnet.management.log.DefaultLogUser;
import com.adventnet.management.log.LogMgr;
import com.adventnet.management.log.LogUser;

/**
 * The logs of the central/probe communication: "DistOut" and "DistErr", or a default log user when
 * those are not configured.
 */
public class DistributedLogManager {

    public static final LogUser DISTOUT = orDefault(LogMgr.getLogUser("DistOut"));
    public static final LogUser DISTERR = orDefault(LogMgr.getLogUser("DistErr"));

    private static LogUser orDefault(LogUser user) {
        return user != null ? user : new DefaultLogUser(null, 3, null);
    }
}
