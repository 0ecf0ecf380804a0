// Stand-in for the host framework's filter (com.adventnet.nms.server.FilterObject): a name, the
// criteria an event or alarm must match (each property equal; "*" matches anything) and the actions
// to run.
package com.adventnet.nms.server;

import com.adventnet.me.opmanager.server.FilterAction;

import java.util.Enumeration;
import java.util.Properties;

public class FilterObject
{
    public String name;
    public Properties criteria = new Properties();
    public FilterAction[] actions = new FilterAction[0];

    public FilterObject()
    {
    }

    public FilterObject(String name, Properties criteria, FilterAction[] actions)
    {
        this.name = name;
        this.criteria = criteria;
        this.actions = actions;
    }

    public boolean matches(Properties props)
    {
        for (Enumeration e = criteria.propertyNames(); e.hasMoreElements();) {
            String key = (String) e.nextElement();
            if (key.equals("enable")) {
                continue;
            }
            String want = criteria.getProperty(key);
            if (!want.equals("*") && !want.equals(props.getProperty(key))) {
                return false;
            }
        }
        return true;
    }
}
