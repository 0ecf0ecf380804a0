// Stand-in for the host framework's group object (com.adventnet.nms.topodb.ManagedGroupObject): a managed object
// whose members are named in its group names; its status is the worst status of its members.
package com.adventnet.nms.topodb;

import com.adventnet.nms.util.NmsUtil;

public class ManagedGroupObject extends ManagedObject
{
    private boolean isGroup = true;
    private String uClass;

    public boolean getIsGroup() { return isGroup; }
    public void setIsGroup(boolean isGroup) { this.isGroup = isGroup; }
    public String getUClass() { return uClass; }
    public void setUClass(String uClass) { this.uClass = uClass; }

    /** Takes the most severe status (lowest non-zero number) of the members the topology holds. */
    public void pollStatus()
    {
        TopoAPI tapi = (TopoAPI) NmsUtil.getAPI("TopoAPI");
        String[] members = getGroupNames();
        if (tapi == null || members == null) {
            return;
        }
        int worst = 0;
        for (String member : members) {
            ManagedObject mo = tapi.getByName(member);
            if (mo != null && mo.getStatus() > 0 && (worst == 0 || mo.getStatus() < worst)) {
                worst = mo.getStatus();
            }
        }
        if (worst > 0) {
            setStatus(worst);
        }
    }
}
