package com.calvodex.opmanager.server.sw.prtg;

import java.util.regex.Pattern;

/**
 * The modules read from the other tool's server for migration, and the API page each is read from.
 */
public class PRTGConstants
{
    public enum Modules { DEVICES, USERS }

    public static final Pattern VALID_IPV4_PATTERN = Pattern.compile("^((25[0-5]|2[0-4]\\d|[01]?\\d?\\d)\\.){3}(25[0-5]|2[0-4]\\d|[01]?\\d?\\d)$");

    /** DEVICES: the device table (JSON); USERS: the user list (JSON). */
    public static String getServletName(String moduleName)
    {
        if (Modules.DEVICES.name().equals(moduleName))
        {
            return "/api/table.json";
        }
        if (Modules.USERS.name().equals(moduleName))
        {
            return "/api/userlist.json";
        }
        return null;
    }
}
