// Stand-in for the address/switch-port manager's user scope (a sibling product): the IP address and
// switch port groups each user may see, kept in memory here (the product is not installed).
package com.adventnet.netutils.fw.util;

import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

public class OpUtilsUserScopeUtil
{
    private static final Map<Long, Properties> SCOPES = new ConcurrentHashMap<Long, Properties>();

    /** Keeps the user's groups (e.g. ipamgroups, spmgroups); an empty scope removes them. */
    public void updateUserScope(Properties scope, Long userId)
    {
        if (scope == null || scope.isEmpty()) {
            SCOPES.remove(userId);
        } else {
            SCOPES.put(userId, scope);
        }
    }
}
