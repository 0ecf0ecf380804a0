// Stand-in for the host framework's licence validation. There is no licence here: validation always
// refuses, and nothing (key, date or setting) makes it pass.
package com.adventnet.nms.util;

public class CheckLicense
{
    private static final CheckLicense instance = new CheckLicense();
    private boolean valid = false;

    public static CheckLicense getInstance()
    {
        return instance;
    }

    public boolean doLicenseValidation()
    {
        valid = false;
        NmsLogMgr.MISCERR.fail("Licence validation refused: no licence is installed", null);
        return valid;
    }

    public void setLicenseUpdate(boolean updated)
    {
        doLicenseValidation();
    }

    public boolean isLicenseValid()
    {
        return valid;
    }
}
