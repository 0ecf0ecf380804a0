package com.me.opmanager.extranet.remote.communication.fw.noc;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.DataObjectUtil;
import com.me.opmanager.extranet.remote.communication.fw.ModuleListener;
import com.me.opmanager.extranet.remote.communication.fw.probe.NOCServerCommAPI;
import com.me.opmanager.extranet.remote.services.common.DistributedLogManager;
import com.me.opmanager.extranet.utils.common.XmlParseUtil;

import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * On a freshly started probe, downloads from the Central server the configuration tables that the
 * Central shares with its probes (those listed in the Central's download-do.conf) and stores their
 * rows before the probe's own conf files are populated.
 */
public class DownloadDOAtStartUp implements ModuleListener
{
    private static DownloadDOAtStartUp instance = null;
    public static final int DOWNLOAD_DO_MODULE = 310; // configuration tables from Central
    private final int module;
    private final String requestName;
    private boolean dataPopulated = false;

    private DownloadDOAtStartUp()
    {
        this(DOWNLOAD_DO_MODULE, "DODownloadRequest");
    }

    /** A download for the module, asked from the Central server with a request element of that name. */
    protected DownloadDOAtStartUp(int module, String requestName)
    {
        this.module = module;
        this.requestName = requestName;
        registerForResponse();
    }

    public static synchronized DownloadDOAtStartUp getInstance()
    {
        if (instance == null)
        {
            instance = new DownloadDOAtStartUp();
        }
        return instance;
    }

    private void registerForResponse()
    {
        try
        {
            NOCServerCommAPI.getInstance().registerForNotification(module, this);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * The reply is one DataObject holding the rows of every shared table; each table's rows are
     * stored in the order of its tables.
     */
    @Override
    public void setRequest(DataObject dataObject)
    {
        DistributedLogManager.DISTOUT.log("Configuration data received from Central", 3);
        try
        {
            storeRows(dataObject);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /** Stores the reply's rows table by table in its order; answers its table names. */
    protected List storeRows(DataObject dataObject) throws Exception
    {
        com.adventnet.persistence.DataObject confDO = (com.adventnet.persistence.DataObject) dataObject.getObjectData();
        List tableNames = confDO.getTableNames();
        for (Object tableName : tableNames)
        {
            com.adventnet.persistence.DataObject insertDO = DataAccess.constructDataObject();
            Iterator<Row> rows = confDO.getRows((String) tableName);
            while (rows.hasNext())
            {
                insertDO.addRow(rows.next());
            }
            DataAccess.add(insertDO);
        }
        dataPopulated = true;
        return tableNames;
    }

    /**
     * Asks the Central server for its shared configuration tables (the module's data) and waits
     * until the reply has been stored.
     */
    public void populateDOFromCS()
    {
        Document doc = XmlParseUtil.createNewDocument();
        Element root = doc.createElement(requestName);
        root.setAttribute("regionID", NOCServerCommAPI.getInstance().getRegionID());
        doc.appendChild(root);

        Element request = doc.createElement("Element");
        request.setAttribute(requestName, "true");
        request.setAttribute("notificationType", String.valueOf(module));
        root.appendChild(request);

        DataObject dataObject = DataObjectUtil.getDataObject(root);
        if (!NOCServerCommAPI.getInstance().sendData(dataObject, module, 0))
        {
            NOCServerCommAPI.getInstance().sendData(dataObject, module, 1);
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
        return module;
    }

    @Override
    public void shutDown()
    {
        NOCServerCommAPI.getInstance().deRegister(module);
        instance = null;
    }
}
