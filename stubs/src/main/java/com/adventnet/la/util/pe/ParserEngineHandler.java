// Stand-in for the log-analysis framework's parser handler (sibling product): a handler that has
// parsed no live VPN sessions.
package com.adventnet.la.util.pe;

import java.util.Map;

public class ParserEngineHandler
{
    public Map getLiveData(String resourceName) { return null; }
}
