package com.me.opmanager.itomee.ncm.noc;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.DataObjectUtil;
import com.me.opmanager.extranet.remote.communication.fw.ModuleListener;
import com.me.opmanager.extranet.remote.communication.fw.probe.NOCServerCommAPI;
import com.me.opmanager.extranet.utils.common.XmlParseUtil;

import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * On a freshly started probe with the configuration manager, downloads the configuration
 * manager's data for this probe from the Central server and stores its rows.
 */
public class NCMEEStartupDownloadListener implements ModuleListener
{
    private static final Logger LOGGER = Logger.getLogger(NCMEEStartupDownloadListener.class.getName());

    public static final int NCMEE_STARTUP_DOWNLOAD_MODULE = 2611;

    private boolean dataPopulated = false;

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
        try
        {
            NOCServerCommAPI.getInstance().registerForNotification(NCMEE_STARTUP_DOWNLOAD_MODULE, this);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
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
            com.adventnet.persistence.DataObject ncmDO = (com.adventnet.persistence.DataObject) dataObject.getObjectData();
            List tableNames = ncmDO.getTableNames();
            for (Object tableName : tableNames)
            {
                com.adventnet.persistence.DataObject insertDO = DataAccess.constructDataObject();
                Iterator<Row> rows = ncmDO.getRows((String) tableName);
                while (rows.hasNext())
                {
                    insertDO.addRow(rows.next());
                }
                DataAccess.add(insertDO);
            }
            dataPopulated = true;
            LOGGER.log(Level.INFO, "NCM data from Central stored: {0}", tableNames);
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "Unable to store the NCM data from Central", e);
        }
    }

    /**
     * Asks the Central server for this probe's configuration manager data and waits until the
     * reply has been stored.
     */
    public void populateDOFromCS()
    {
        Document doc = XmlParseUtil.createNewDocument();
        Element root = doc.createElement("NCMEEDownloadRequest");
        root.setAttribute("regionID", NOCServerCommAPI.getInstance().getRegionID());
        doc.appendChild(root);

        Element request = doc.createElement("Element");
        request.setAttribute("NCMEEDownloadRequest", "true");
        request.setAttribute("notificationType", String.valueOf(NCMEE_STARTUP_DOWNLOAD_MODULE));
        root.appendChild(request);

        DataObject dataObject = DataObjectUtil.getDataObject(root);
        if (!NOCServerCommAPI.getInstance().sendData(dataObject, NCMEE_STARTUP_DOWNLOAD_MODULE, 0))
        {
            NOCServerCommAPI.getInstance().sendData(dataObject, NCMEE_STARTUP_DOWNLOAD_MODULE, 1);
        }
        while (!dataPopulated)
        {
            try
            {
                Thread.sleep(1000);
            }
            catch (InterruptedException e)
            {
            }
        }
    }

    @Override
    public int getModuleID()
    {
        return NCMEE_STARTUP_DOWNLOAD_MODULE;
    }

    @Override
    public void shutDown()
    {
        NOCServerCommAPI.getInstance().deRegister(NCMEE_STARTUP_DOWNLOAD_MODULE);
        instance = null;
    }
}
