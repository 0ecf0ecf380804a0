// Stand-in for the configuration manager's user management (a sibling product, not installed here): no login
// is an administrator of its server.
package com.adventnet.ncm.util;

public class NCMUserMgmtUtil
{
    private static final NCMUserMgmtUtil INSTANCE = new NCMUserMgmtUtil();

    public static NCMUserMgmtUtil getInstance() { return INSTANCE; }

    public boolean isAdminServer(Long loginId) { return false; }
}
