// Stand-in for the flow-analyzer enterprise edition's per-request values (a sibling product, not
// installed here): values set for the current thread.
package com.adventnet.nfaee.util;

import java.util.HashMap;
import java.util.Map;

public class NFAEEThreadLocal
{
    private static final ThreadLocal<Map<String, Object>> VALUES = ThreadLocal.withInitial(HashMap::new);

    public static void setVal(String key, Object value) { VALUES.get().put(key, value); }
}
