// Stand-in for the storage monitoring add-on's licence checker (com.me.opstor.license.SANLicenseChecker,
// a sibling product that is not installed here): like every licence stand-in it refuses; the add-on is
// never enabled, whatever its callers ask.
package com.me.opstor.license;

public class SANLicenseChecker
{
    private static SANLicenseChecker instance = null;

    public static synchronized SANLicenseChecker getInstance()
    {
        if (instance == null) {
            instance = new SANLicenseChecker();
        }
        return instance;
    }

    public void editEnableStorageAddon(boolean enable)
    {
    }

    public boolean isAddonEnabled()
    {
        return false;
    }

    public void enableStorageAddOn(javax.servlet.http.HttpServletRequest request)
    {
    }
}
