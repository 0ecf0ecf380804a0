// Stand-in for the log-analysis framework's parser context (sibling product): no device's log
// format is known, so no format is found and there are no handlers.
package com.adventnet.la.util.pe;

import java.util.Vector;

public class ParserEngineContext
{
    public int findFormatFromLearnings(String ipAddress) { return -1; }

    public Vector getHandlerInstances(int formatIndex) { return null; }
}
