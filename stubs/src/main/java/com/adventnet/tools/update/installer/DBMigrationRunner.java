// Stand-in for the host framework's runner of database migration steps (run by the update installer after a service
// pack): each class named in the arguments is a DBMigrationIfc whose executeUpdate runs once per start.
package com.adventnet.tools.update.installer;

import com.adventnet.me.opmanager.tools.confchanges.DBMigrationIfc;
import com.adventnet.nms.util.RunProcessInterface;

import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DBMigrationRunner implements RunProcessInterface
{
    private static final Logger LOG = Logger.getLogger(DBMigrationRunner.class.getName());
    private boolean initialized = false;

    public void callMain(String[] args)
    {
        for (String className : args)
        {
            try
            {
                DBMigrationIfc step = (DBMigrationIfc) Class.forName(className).getDeclaredConstructor().newInstance();
                step.executeUpdate(new Hashtable());
                LOG.info("Migration step " + className + " done");
            }
            catch (Exception e)
            {
                LOG.log(Level.WARNING, "Migration step " + className + " failed", e);
            }
        }
        initialized = true;
    }

    public void shutDown()
    {
    }

    public boolean isInitialized()
    {
        return initialized;
    }
}
