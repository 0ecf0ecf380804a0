// Stand-in for the configuration-manager add-on's API helper (com.adventnet.ncm.api.APIUtil, a sibling
// product): a thread's settings (Properties) as a JSON object, one string member a key.
package com.adventnet.ncm.api;

import java.util.Enumeration;
import java.util.Properties;

import org.json.JSONObject;

public class APIUtil
{
    private static APIUtil instance = null;

    public static synchronized APIUtil getInstance()
    {
        if (instance == null) {
            instance = new APIUtil();
        }
        return instance;
    }

    public JSONObject propertyToJSON(Properties props) throws Exception
    {
        JSONObject json = new JSONObject();
        for (Enumeration e = props.propertyNames(); e.hasMoreElements();) {
            String key = (String) e.nextElement();
            json.put(key, props.getProperty(key));
        }
        return json;
    }
}
