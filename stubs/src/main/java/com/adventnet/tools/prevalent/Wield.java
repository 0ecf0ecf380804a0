// Stand-in for the host licence framework's Wield (com.adventnet.tools.prevalent): the licence file reader.
// No licence is ever loaded: every module is absent, validation always fails, the user type and names are empty.
package com.adventnet.tools.prevalent;

import java.util.Properties;

public class Wield
{
    private static final Wield INSTANCE = new Wield();

    public static Wield getInstance()
    {
        return INSTANCE;
    }

    public boolean validateInvoke(String productName, String homeDir, boolean showDialog, String licenseDir, boolean checkExpiry)
    {
        return false;
    }

    public boolean validateInvoke(String module)
    {
        return false;
    }

    public boolean doValidation(String installDir, String user, String licenseFile, boolean showDialog, boolean checkExpiry)
    {
        return false;
    }

    public void reloadXmlFile()
    {
    }

    public boolean isModulePresent(String module)
    {
        return false;
    }

    public Properties getModuleProperties(String module)
    {
        return null;
    }

    public String getUserType()
    {
        return "";
    }

    public String getUserTypeString()
    {
        return "";
    }

    public String getUserName()
    {
        return "";
    }

    public String getProductVersion()
    {
        return "";
    }

    public String getCompanyName()
    {
        return "";
    }

    /** No licence: an evaluation that has already ended (year month day). */
    public String getEvaluationExpiryDate()
    {
        return "1970 1 1";
    }

    public long getEvaluationDays()
    {
        return 0;
    }

    /** -1: the module's licence has expired (no module is licensed). */
    public int getRemainingDaysForModule(String module)
    {
        return -1;
    }

    public String getLicenseTypeString()
    {
        return "";
    }

    public String getProductName()
    {
        return "";
    }
}
