// Stand-in for the host licence framework's status holder: the error of the last validation, which
// always refuses here.
package com.adventnet.tools.prevalent;

public class LUtil
{
    private static boolean ismp;

    public static void setISMP(boolean value) { ismp = value; }

    public static String getErrorCode() { return "LICENSE_REFUSED"; }

    public static String getErrorMessage() { return "No licence is installed"; }

    public static String getDetailedErrorMessage() { return "This server runs without a licence; no licence file is accepted."; }
}
