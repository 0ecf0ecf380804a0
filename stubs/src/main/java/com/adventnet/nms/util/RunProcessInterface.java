// Stand-in for the host framework's process contract: a process listed in conf/processes.conf is started through callMain.
package com.adventnet.nms.util;

public interface RunProcessInterface
{
    void callMain(String[] args);
    void shutDown();
    boolean isInitialized();
}
