// Stand-in for the host framework's process starter: the process files to run again when a standby takes over.
package com.adventnet.nms.startnms;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class BeginSmallProcess
{
    public static final Set<String> failoverProcessSet = Collections.synchronizedSet(new HashSet<String>());
}
