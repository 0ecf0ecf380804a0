// Stand-in for the mediation library's settings table of a configuration bean.
package com.adventnet.wifi.mediation.beans;

import java.util.LinkedHashMap;
import java.util.Map;

public class ConfigTable
{
    private final Map<String, Object> values = new LinkedHashMap<>();

    public void set(String name, Object value) { values.put(name, value); }
    public Object get(String name) { return values.get(name); }
    public String getString(String name) { Object v = values.get(name); return v == null ? null : v.toString(); }

    @Override
    public String toString() { return values.toString(); }
}
