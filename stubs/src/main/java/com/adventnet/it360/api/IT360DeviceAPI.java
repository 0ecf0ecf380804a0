// Stand-in for the integrated suite's (IT360 / application manager) device API, a sibling product that is not
// installed here: it has no devices, no API key, and answers no API call.
package com.adventnet.it360.api;

import java.util.Properties;

import org.apache.commons.httpclient.NameValuePair;

public class IT360DeviceAPI
{
    /** The suite's devices of a filter, id to display name: none. */
    public static Properties getFilteredDevices(String filter)
    {
        return new Properties();
    }

    public static String getAPIKey()
    {
        return null;
    }

    /** The suite's answer to an API call: none (empty). */
    public static String apiCall(NameValuePair[] params)
    {
        return "";
    }
}
