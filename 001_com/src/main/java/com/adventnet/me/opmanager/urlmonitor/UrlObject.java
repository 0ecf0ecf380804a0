package com.adventnet.me.opmanager.urlmonitor;

import com.adventnet.nms.topodb.ManagedObject;

/**
 * A monitored URL in the topology (its name and URL are kept in the UrlObject table). Listeners
 * skip these objects where only devices are handled.
 */
public class UrlObject extends ManagedObject {
}
