package com.calvodex.opmanager.server.re.actions;

/**
 * What a rule set hands to the observer of one of its actions: the action's template ID (for
 * example the logical group to add to), whether the rule set matched, and the target it was
 * evaluated on.
 */
public class ActionObject {
    private final Object dTId;
    private final boolean rsEvalResult;
    private final ActionTarget target;

    public ActionObject(Object dTId, boolean rsEvalResult, ActionTarget target) {
        this.dTId = dTId;
        this.rsEvalResult = rsEvalResult;
        this.target = target;
    }

    public Object getDTId() {
        return dTId;
    }

    public boolean getRSEvalResult() {
        return rsEvalResult;
    }

    public ActionTarget getTarget() {
        return target;
    }
}
