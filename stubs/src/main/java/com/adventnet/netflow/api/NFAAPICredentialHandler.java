// Stand-in for the flow-analyzer API credential holder: the credentials built for API keys, by key.
package com.adventnet.netflow.api;

import java.util.concurrent.ConcurrentHashMap;

public class NFAAPICredentialHandler
{
    public static final ConcurrentHashMap<Object, Object> GROUPLIST = new ConcurrentHashMap<Object, Object>();
}
