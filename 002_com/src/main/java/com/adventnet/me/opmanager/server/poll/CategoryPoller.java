package com.adventnet.me.opmanager.server.poll;

import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.nms.alertdb.Alert;
import com.adventnet.nms.poll.CollectedInfo;
import com.adventnet.nms.poll.MultiplePolledData;
import com.adventnet.nms.poll.PolledData;

import java.util.Vector;

/**
 * A poller that runs for the devices of one category after their status poll (e.g. the UPS
 * poller): it returns the events it raises, and learns of the device's alarms being cleared or
 * deleted.
 */
public interface CategoryPoller {

    public void initialize(String category);

    public Vector poll(OpManagerObject empObj, PolledData pdata, CollectedInfo info, MultiplePolledData mpd);

    public void handleAlarmClearOrDelete(OpManagerObject empObj, Alert alert, PolledData pdata);
}
