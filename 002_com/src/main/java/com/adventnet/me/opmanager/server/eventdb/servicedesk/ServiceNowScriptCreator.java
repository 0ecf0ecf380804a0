package com.adventnet.me.opmanager.server.eventdb.servicedesk;

import com.adventnet.me.opmanager.service.tpiservice.handler.ServiceNowTPIHandler;
import com.adventnet.me.opmanager.service.tpiservice.model.servicenow.ServiceNowScript;

/**
 * ServiceNowScriptCreator is used for creating a new ScriptedRestApi's
 *
 */

public class ServiceNowScriptCreator extends Thread
{

    /**
     * Worker thread that sets up the ServiceNow scripted REST APIs away from the caller's thread.
     */
    public ServiceNowScriptCreator()
    {
    }

    public void run()
    {
        createServiceNowScripts();
    }
    
    /**
     * Initializes the ServiceNow scripts and creates the data clearing
     * scripted REST API in ServiceNow, storing its base URI.
     */
    
    private void createServiceNowScripts()
    {
        ServiceNowTPIHandler.getInstance().initializeServiceNowScripts();
        //get the Data Delete API, create the same in ServiceNow
        ServiceNowScript deleteScript = ServiceNowTPIHandler.getInstance().createScriptedRestApiInSN("opm_clearintegdata_v1");
        // The clear-data API URI is stored only when creation returned a non-empty base URI.
        if(deleteScript != null && deleteScript.getBase_uri() != null && !deleteScript.getBase_uri().equals(""))
        {
            ServiceNowTPIHandler.getInstance().addNewConfigValue("ServiceNowClearDataAPI", deleteScript.getBase_uri());
        }
    }
}
