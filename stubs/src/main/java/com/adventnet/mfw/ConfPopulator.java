// Stand-in for the host's configuration data loader: the conf list file in the folder names the
// data files (ConfFile rows, URL attribute, relative to the folder); each file's rows are added to
// the database.
package com.adventnet.mfw;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.xml.Xml2DoConverter;

import java.io.File;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ConfPopulator
{
    private static final Logger LOG = Logger.getLogger(ConfPopulator.class.getName());

    public static void populate(String confDir, String confListFile, String module) throws Exception
    {
        File list = new File(confDir, confListFile);
        if (!list.exists()) {
            LOG.info("No configuration list " + list + " for module " + module);
            return;
        }
        DataObject files = Xml2DoConverter.transform(list.getPath());
        Iterator it = files.getRows("ConfFile");
        while (it.hasNext()) {
            String url = (String) ((Row) it.next()).get("URL");
            File data = new File(confDir, url);
            try {
                DataAccess.add(Xml2DoConverter.transform(data.getPath()));
            } catch (Exception e) {
                LOG.log(Level.WARNING, "Cannot load configuration data " + data, e);
            }
        }
    }
}
