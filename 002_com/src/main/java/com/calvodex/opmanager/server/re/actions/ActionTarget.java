package com.calvodex.opmanager.server.re.actions;

import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.nms.topodb.SnmpInterface;

/**
 * The object a rule set was evaluated on: a device or an interface.
 */
public class ActionTarget {
    private final Object target;

    public ActionTarget(Object target) {
        this.target = target;
    }

    public Object getObject() {
        return target;
    }

    public OpManagerObject getOpManagerObject() {
        return (target instanceof OpManagerObject) ? (OpManagerObject) target : null;
    }

    public SnmpInterface getSnmpInterface() {
        return (target instanceof SnmpInterface) ? (SnmpInterface) target : null;
    }
}
