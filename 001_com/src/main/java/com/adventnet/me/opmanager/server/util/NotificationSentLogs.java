package com.adventnet.me.opmanager.server.util;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.adventnet.nms.alertdb.Alert;
import com.adventnet.nms.severity.SeverityInfo;
import com.adventnet.persistence.DataObject;

/**
 * The notifications sent: for each notification profile and alarm entity, the severity of the last
 * alert the profile notified. A clear alert is notified when a down (non-clear) alert of the same
 * entity was notified by the profile before. The entries of an entity go when its alarm is cleared
 * or deleted.
 */
public class NotificationSentLogs {

    private static NotificationSentLogs sentLogs = null;
    /** "profileID\tentity" to the severity of the last alert notified. */
    private final Map<String, Integer> sent = new ConcurrentHashMap<String, Integer>();

    private NotificationSentLogs() {
    }

    public static synchronized NotificationSentLogs getInstance() {
        if (sentLogs == null) {
            sentLogs = new NotificationSentLogs();
        }
        return sentLogs;
    }

    public void addNotifSentLog(Long profileID, Alert alert) {
        sent.put(profileID + "\t" + alert.getEntity(), alert.getSeverity());
    }

    public boolean isDownAlertSentAlready(String profileID, DataObject criteria, String entity, String alarmCode, String profileName) {
        Integer severity = sent.get(Long.valueOf(profileID) + "\t" + entity);
        return severity != null && severity.intValue() != SeverityInfo.getInstance().getClear();
    }

    public void removeFromNotificationSentLog(String entity) {
        for (Iterator<String> it = sent.keySet().iterator(); it.hasNext();) {
            String key = it.next();
            if (key.substring(key.indexOf('\t') + 1).equals(entity)) {
                it.remove();
            }
        }
    }
}
