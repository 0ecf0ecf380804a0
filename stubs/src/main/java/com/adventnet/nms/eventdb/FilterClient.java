// Stand-in for the host fault framework's filter client: the program's class that the event filters hand the matching
// events (and alarms) to; it returns the event to go on with, or null to drop it.
package com.adventnet.nms.eventdb;

import com.adventnet.nms.alertdb.Alert;

public interface FilterClient
{
    void init();

    Event filter(Event event);

    Alert filter(Alert alert);
}
