// Stand-in for the host start-up's helper (com.adventnet.start.opm.StartupUtil): the web server port of the server
// installed under a root directory (WEBSERVER_PORT of its conf/serverparameters.conf).
package com.adventnet.start.opm;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

public class StartupUtil
{
    public static String getServerPort(String rootDir)
    {
        String port = System.getProperty("opm.web.port");
        if (port != null) {
            return port;
        }
        Properties params = new Properties();
        try (InputStream in = new FileInputStream(new File(rootDir, "conf" + File.separator + "serverparameters.conf"))) {
            params.load(in);
        } catch (Exception e) {
            return com.adventnet.nms.util.NmsUtil.getWebServerPort();
        }
        return params.getProperty("WEBSERVER_PORT", com.adventnet.nms.util.NmsUtil.getWebServerPort()).trim();
    }
}
