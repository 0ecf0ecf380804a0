/*
 * A base CategoryPoller whose hooks do nothing: initialize keeps the category name in a protected
 * field for subclasses, poll returns no values, and an alarm clear or delete is ignored.
 */
package com.adventnet.me.opmanager.server;

import com.adventnet.me.opmanager.server.poll.CategoryPoller;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.nms.alertdb.Alert;
import com.adventnet.nms.poll.CollectedInfo;
import com.adventnet.nms.poll.MultiplePolledData;
import com.adventnet.nms.poll.PolledData;

import java.util.Vector;

/**
 * The category poller that does nothing: category pollers extend it and override what they do.
 */
public class DefaultCategoryPoller implements CategoryPoller {

    protected String category = null;

    public void initialize(String category) {
        this.category = category;
    }

    public Vector poll(OpManagerObject empObj, PolledData pdata, CollectedInfo info, MultiplePolledData mpd) {
        // The result is null, not an empty Vector, when a subclass does not override poll.
        return null;
    }

    public void handleAlarmClearOrDelete(OpManagerObject empObj, Alert alert, PolledData pdata) {
    }
}
