// Stand-in for the flow analyzer's distributed-edition API (a sibling product, not installed): no
// collectors.
package com.adventnet.netflow.api.handler;

import java.util.ArrayList;
import java.util.List;

public class NFAEEApiHandler
{
    public List getCollList() { return new ArrayList(); }
}
