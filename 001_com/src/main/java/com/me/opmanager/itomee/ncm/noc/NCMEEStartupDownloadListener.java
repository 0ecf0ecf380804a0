package com.me.opmanager.itomee.ncm.noc;

import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.noc.DownloadDOAtStartUp;
import com.me.opmanager.extranet.remote.communication.fw.probe.NOCServerCommAPI;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * On a freshly started probe with the configuration manager, downloads the configuration
 * manager's data for this probe from the Central server and stores its rows.
 */
public class NCMEEStartupDownloadListener extends DownloadDOAtStartUp
{
    private static final Logger LOGGER = Logger.getLogger(NCMEEStartupDownloadListener.class.getName());

    public static final int NCMEE_STARTUP_DOWNLOAD_MODULE = 2611;

    private static volatile NCMEEStartupDownloadListener instance = null;

    public static NCMEEStartupDownloadListener getInstance()
    {
        if (instance == null)
        {
            synchronized (NCMEEStartupDownloadListener.class)
            {
                instance = instance == null ? new NCMEEStartupDownloadListener() : instance;
            }
        }
        return instance;
    }

    private NCMEEStartupDownloadListener()
    {
        super(NCMEE_STARTUP_DOWNLOAD_MODULE, "NCMEEDownloadRequest");
    }

    /**
     * The reply is one DataObject with the configuration manager's rows, stored table by table in
     * its order.
     */
    @Override
    public void setRequest(final DataObject dataObject)
    {
        try
        {
            LOGGER.log(Level.INFO, "NCM data from Central stored: {0}", storeRows(dataObject));
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "Unable to store the NCM data from Central", e);
        }
    }

    @Override
    public void shutDown()
    {
        NOCServerCommAPI.getInstance().deRegister(getModuleID());
        instance = null;
    }
}
