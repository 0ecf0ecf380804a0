// Stand-in for the host framework's BackUpConf: a standby taking over copies the conf files named in its server data
// from the running primary (BEFailOver's PRIMARY entry) over the primary's web server.
package com.adventnet.nms.admin;

import com.adventnet.nms.util.PureUtils;

import java.io.File;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Properties;
import java.util.logging.Logger;

public class BackUpConf
{
    private static final Logger LOG = Logger.getLogger(BackUpConf.class.getName());
    private final BEServerData data;

    public BackUpConf(BEServerData data)
    {
        this.data = data;
    }

    public void syncFiles() throws Exception
    {
        Properties primary = BEFailOverManager.getInstance().getOtherPrimary();
        if (primary == null)
        {
            LOG.info("No primary server to copy the conf files from");
            return;
        }
        for (String name : data.getBackUpDirsFiles())
        {
            String[] params = {"operation=getfile", "file=" + URLEncoder.encode(name, "UTF-8")};
            try (InputStream in = BEFailOverManager.getInstance().sendRequestToRemoteWebServer(primary.getProperty("HOST"), primary.getProperty("WEBSERVER_PORT"), params, "POST", "https".equalsIgnoreCase(primary.getProperty("WEBPROTOCOL"))))
            {
                File target = new File(PureUtils.rootDir, name);
                target.getParentFile().mkdirs();
                Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}
