package com.adventnet.me.opmanager.server.sm;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.alertdb.Alert;

import java.util.Observable;

/**
 * Tells the registered observers of service-monitor threshold alarms (SM_THRESHOLD_DOWN_*,
 * FOS_SM_THRESHOLD_DOWN_*) that such an alarm was cleared or deleted; the alert is the argument.
 */
public class SMEventNotifier extends Observable {

    private static SMEventNotifier notifier = null;

    private SMEventNotifier() {
    }

    public static synchronized SMEventNotifier getInstance() {
        if (notifier == null) {
            notifier = new SMEventNotifier();
        }
        return notifier;
    }

    public void notify(Alert alert) {
        OpManagerLogger.printLog(4, "SMEventNotifier: " + alert.getEntity() + " cleared or deleted, notifying " + countObservers() + " observer(s)");
        setChanged();
        notifyObservers(alert);
    }
}
