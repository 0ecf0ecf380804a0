package com.adventnet.me.opmanager.server.util;

import com.adventnet.nms.topodb.ManagedObject;

/**
 * A managed object that groups other objects logically (an ACI tenant and the like).
 */
public class LogicalGroupObject extends ManagedObject
{
}
