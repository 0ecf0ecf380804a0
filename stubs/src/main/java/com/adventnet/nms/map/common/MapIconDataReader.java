// Stand-in for the host framework's map icon data reader (com.adventnet.nms.map.common.MapIconDataReader):
// reads the map icon file (one entry a line, key=value pairs separated by blanks, one of them type=...)
// and gives the properties of the entry for a device type.
package com.adventnet.nms.map.common;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class MapIconDataReader
{
    private final Map<String, Properties> entries = new HashMap<String, Properties>();

    public MapIconDataReader(String fileName)
    {
        File file = new File(fileName);
        if (!file.exists()) {
            return;
        }
        try (BufferedReader in = new BufferedReader(new FileReader(file))) {
            String line;
            while ((line = in.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                Properties p = new Properties();
                for (String pair : line.split("\\s+")) {
                    int eq = pair.indexOf('=');
                    if (eq > 0) {
                        p.setProperty(pair.substring(0, eq), pair.substring(eq + 1));
                    }
                }
                if (p.getProperty("type") != null) {
                    entries.put(p.getProperty("type"), p);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public Properties getPropertiesForType(String type)
    {
        return type == null ? null : entries.get(type);
    }
}
