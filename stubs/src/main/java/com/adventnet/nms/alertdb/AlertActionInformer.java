// Stand-in for the host framework's alarm change notice handed to alarm listeners: the alarm and the
// operation (36 added, 37 cleared, 38 deleted, 39 acknowledged, 40 unacknowledged, 41 updated,
// 42 annotated).
package com.adventnet.nms.alertdb;

public class AlertActionInformer
{
    public static final int ADDED = 36, CLEARED = 37, DELETED = 38, ACKNOWLEDGED = 39, UNACKNOWLEDGED = 40, UPDATED = 41, ANNOTATED = 42;
    private Alert alert;
    private int operation;

    public AlertActionInformer()
    {
    }

    public AlertActionInformer(Alert alert, int operation)
    {
        this.alert = alert;
        this.operation = operation;
    }

    public Alert getAlert() { return alert; }
    public void setAlert(Alert alert) { this.alert = alert; }
    public int getOperation() { return operation; }
    public void setOperation(int operation) { this.operation = operation; }
}
