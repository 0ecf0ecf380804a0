// Stand-in for the host licence framework's validator: every licence file is refused, so nothing is
// ever copied into the install directory.
package com.adventnet.tools.prevalent;

public class Validation
{
    private static final Validation INSTANCE = new Validation();

    public static Validation getInstance() { return INSTANCE; }

    public boolean doValidation(String installDir, String user, String licenseFile, boolean showDialog, boolean checkExpiry)
    {
        return false;
    }

    /** Installs a validated licence: none ever validates, so this is refused too. */
    public boolean copyLicenseFile(String installDir, String licenseFile)
    {
        return false;
    }
}
