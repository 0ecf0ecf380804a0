// Stand-in for the host framework's SMS notification action (com.adventnet.nms.eventdb.SendSMS).
// The SMS gateway or modem is an outside device: the action records that no message could be sent.
package com.adventnet.nms.eventdb;

import com.adventnet.me.opmanager.server.FilterAction;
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
        addErrorLog(alert, new Exception("SMS gateway " + gatewayType + " not reachable; message to " + props.getProperty("mobileNo", "") + " not sent"));
        return alert;
    }
}
