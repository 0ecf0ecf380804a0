/*
 * Runs the webhook tied to a notification profile for one alarm: actionTrigger stores the profile
 * ID and calls runAction, which finds the profile's webhook ID through WebhookDao, loads the
 * webhook through WebhookTPIHandler, substitutes the alarm's values into its URL and prop values
 * with parseStr, and invokes a rebuilt copy. runAction reads profileID, so that field has to be
 * set before it runs; every outcome is written to the NOTIFLOGS log.
 */
package com.adventnet.me.opmanager.server.eventdb;

import com.adventnet.management.log.LogMgr;
import com.adventnet.management.log.LogUser;
import com.adventnet.me.opmanager.server.FilterAction;
import com.adventnet.me.opmanager.service.tpiservice.exception.TPIException;
import com.adventnet.me.opmanager.service.tpiservice.handler.WebhookTPIHandler;
import com.adventnet.me.opmanager.service.tpiservice.model.OpManagerResponse;
import com.adventnet.me.opmanager.service.tpiservice.model.webhook.Webhook;
import com.adventnet.me.opmanager.service.tpiservice.model.webhook.WebhookProps;
import com.adventnet.me.opmanager.service.tpiservice.opmimplementation.dao.WebhookDao;
import com.adventnet.nms.alertdb.Alert;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

/**
 * Notification action that invokes the webhook of its profile (NPWebHookMapping) for an alarm.
 * The URL and every prop value have the alarm's variables ($message, $source, ...) replaced.
 */
public class WebhookAction extends FilterAction {

    /**
     * Stores the profile ID before running, so the webhook of that profile is invoked.
     */
    public void actionTrigger(Alert alert, String profileID) throws Exception {
        this.profileID = profileID;
        runAction(alert);
    }

    /**
     * The "type" key becomes the action's name and the "name" key the profile name; other keys are
     * ignored.
     */
    public void setProperties(Properties p) {
        Enumeration e = p.propertyNames();
        while (e.hasMoreElements()) {
            String nam = (String) e.nextElement();
            String val = p.getProperty(nam);
            if (nam.equals("type")) {
                name = val;
            } else if (nam.equals("name")) {
                profileName = val;
            }
        }
    }

    public Alert runAction(Alert alert) {
        LogUser notificationLogs = LogMgr.getLogUser("NOTIFLOGS");
        String entity = alert.getEntity();
        isErrorLogged = false;
        try {
            // Long.valueOf throws NumberFormatException when profileID is null or not a number;
            // the general catch below logs it and records it against the alarm.
            Long webhookID = WebhookDao.getInstance().getWebhookID(Long.valueOf(profileID));
            Webhook data = WebhookTPIHandler.getInstance().getWebhook(webhookID);
            // A new prop list and a new Webhook carry the substituted values instead of setting
            // them on the loaded webhook; id, method, user agent and timeout are passed through as
            // read.
            List<WebhookProps> props = new ArrayList<WebhookProps>();
            for (WebhookProps prop : data.getWebhookProps()) {
                props.add(new WebhookProps(prop.getType(), prop.getKey(), parseStr(prop.getValue(), alert)));
            }
            Webhook webhook = new Webhook(data.getId(), parseStr(data.getUrl(), alert), data.getMethodType(), data.getUserAgent(), data.getTimeOut(), props);
            OpManagerResponse response = WebhookTPIHandler.getInstance().invokeWebhook(webhook);
            notificationLogs.log("Webhook action executed successfully :: Entity " + entity + " Response " + response.getContent(), 3);
        } catch (TPIException te) {
            String errorMsg = " Exception occurred while executing webhook action :: Error Message : " + te.getMessage() + ": ErrorCode= " + te.getErrorCode();
            notificationLogs.log(errorMsg + " Entity " + entity, 1);
            addErrorLog(alert, te);
        } catch (Exception e) {
            notificationLogs.log("Exception occurred while executing webhook action :: Error Message " + e.getMessage() + " Entity :" + entity, 1);
            addErrorLog(alert, e);
        }
        return alert;
    }
}
