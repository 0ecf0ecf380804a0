// Stand-in for the host framework's SMS notification action (com.adventnet.nms.eventdb.SendSMS).
// It hands the message to the program's OPMSMSManager; a message that could not be sent or queued is noted on the alert.
package com.adventnet.nms.eventdb;

import com.adventnet.me.opmanager.server.FilterAction;
import com.adventnet.me.opmanager.server.OPMSMSManager;
import com.adventnet.nms.alertdb.Alert;

import java.util.Properties;

public class SendSMS extends FilterAction
{
    private Properties props = new Properties();

    public Properties getProperties()
    {
        Properties p = new Properties();
        p.putAll(props);
        p.setProperty("name", name);
        return p;
    }

    public void setProperties(Properties p)
    {
        props = new Properties();
        props.putAll(p);
        name = p.getProperty("name", name);
    }

    public Alert runAction(Alert alert)
    {
        return runAction(alert, props.getProperty("gatewayType", ""), "");
    }

    public Alert runAction(Alert alert, String gatewayType, String profileID)
    {
        // The host hands the message to the program's SMS manager, which sends it through the gateway switched on in the SMS settings.
        if (!OPMSMSManager.getInstance().sendSMS(props.getProperty("toNumber", ""), parseStr(props.getProperty("message", ""), alert), profileID)) {
            addErrorLog(alert, new Exception("SMS gateway " + gatewayType + " not reachable; message to " + props.getProperty("toNumber", "") + " not sent"));
        }
        return alert;
    }
}
