// Stand-in for the host framework's data-collection protocol interface
// (com.adventnet.nms.applnfw.datacollection.server.PerformDataCollectionIfc): a protocol class that runs a
// table of commands on a host (key: command, value: a Vector for its output) and returns their outputs.
package com.adventnet.nms.applnfw.datacollection.server;

import java.util.Hashtable;
import java.util.Properties;

public interface PerformDataCollectionIfc {

    public void initialize(Properties props);

    public Hashtable doAndGetResult(Properties objProps, Hashtable listOfCmds);
}
