// Stand-in for the host framework's licence user analyser: re-reads the licence limits (none: no
// licence is installed, so no device is allowed beyond what the program allows unlicensed).
package com.adventnet.nms.topodb;

public class AnalyzeUser
{
    private long updated;

    public void updateLicense() { updated = System.currentTimeMillis(); }

    public int getMaxDeviceCount() { return 0; }

    public boolean isDeviceBased() { return true; }
}
