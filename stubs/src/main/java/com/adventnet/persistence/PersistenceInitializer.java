// Stand-in for the host persistence layer's PersistenceInitializer: whether this run made the schema anew, and the
// values of the persistence configuration file.
package com.adventnet.persistence;

public class PersistenceInitializer
{
    static boolean coldStart;

    public static boolean isColdStart()
    {
        return coldStart;
    }

    /** A value of conf/Persistence/persistence-configurations.xml; null when it is not set there. */
    public static String getConfigurationValue(String name)
    {
        java.io.File file = new java.io.File(com.adventnet.nms.util.PureUtils.rootDir + java.io.File.separator + "conf"
                + java.io.File.separator + "Persistence" + java.io.File.separator + "persistence-configurations.xml");
        try {
            return file.exists() ? new ConfigurationParser(file.getPath()).getConfigurationValue(name) : null;
        } catch (Exception e) {
            return null;
        }
    }
}
