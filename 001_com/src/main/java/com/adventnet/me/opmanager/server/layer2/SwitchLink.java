/*
 * Records one link as a parent and a name for each end, plus a category for the to side. MapCell
 * reads these public fields directly.
 */
package com.adventnet.me.opmanager.server.layer2;

public class SwitchLink
{
    public String fromName;
    public String toName;
    public String fromParent;
    public String toParent;
    public String toDeviceCategory;

    public SwitchLink(String fromParent, String fromName, String toParent, String toName, String category) {
        this.fromParent = fromParent;
        this.fromName = fromName;
        this.toParent = toParent;
        this.toName = toName;
		this.toDeviceCategory = category;
    }
}
