// Stand-in for the storage monitoring add-on's licence checker (com.me.opstor.license.SANLicenseChecker,
// a sibling product): it only keeps whether the add-on was switched on.
package com.me.opstor.license;

public class SANLicenseChecker
{
    private static SANLicenseChecker instance = null;

    private boolean storageAddonEnabled = false;

    public static synchronized SANLicenseChecker getInstance()
    {
        if (instance == null) {
            instance = new SANLicenseChecker();
        }
        return instance;
    }

    public void editEnableStorageAddon(boolean enable)
    {
        storageAddonEnabled = enable;
    }

    public boolean isAddonEnabled()
    {
        return storageAddonEnabled;
    }

    public void enableStorageAddOn(javax.servlet.http.HttpServletRequest request)
    {
        storageAddonEnabled = true;
    }
}
