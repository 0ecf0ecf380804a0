package com.adventnet.me.opmanager.server.devicetype;

import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.poll.PollAPI;
import com.adventnet.nms.poll.PolledData;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Applies a device template (device type) to a device: its type, and its category when one is
 * given; the device's polls get the parent object given for them.
 */
public class ApplyDeviceType {

    public ApplyDeviceType() {
    }

    public void applyDeviceType(String moName, String type) throws Exception {
        applyDeviceType(moName, type, null, null);
    }

    /** Applies the template of the CustomDevicePackage element (its deviceType and Category). */
    public void applyDeviceType(String moName, Element elem) throws Exception {
        if (elem == null) {
            throw new Exception("No device template to apply to " + moName);
        }
        Element pkg = elem;
        NodeList pkgList = elem.getElementsByTagName("CustomDevicePackage");
        if (!"CustomDevicePackage".equals(elem.getTagName()) && pkgList.getLength() > 0) {
            pkg = (Element) pkgList.item(0);
        }
        String category = null;
        NodeList cateList = pkg.getElementsByTagName("Category");
        if (cateList.getLength() > 0) {
            category = ((Element) cateList.item(0)).getAttribute("name");
        }
        applyDeviceType(moName, pkg.getAttribute("deviceType"), null, category);
    }

    /** Sets the type (and the category, when given) of the device; pdParentObj, when given, becomes the parent object of its polls. */
    public void applyDeviceType(String moName, String type, String pdParentObj, String category) throws Exception {
        TopoAPI topoAPI = (TopoAPI) NmsUtil.getAPI("TopoAPI");
        ManagedObject mo = topoAPI.getByName(moName);
        if (mo == null) {
            throw new Exception("No device " + moName + " to apply the device type " + type);
        }
        mo.setType(type);
        if (category != null && mo instanceof OpManagerObject) {
            ((OpManagerObject) mo).setCategory(category);
        }
        topoAPI.updateObject(mo, true, true);
        if (pdParentObj != null) {
            PollAPI pollAPI = (PollAPI) NmsUtil.getAPI("PollAPI");
            for (Object o : pollAPI.getPollsForAgent(moName)) {
                PolledData pd = (PolledData) o;
                pd.setParentObj(pdParentObj);
                pollAPI.modifyPoll(pd, false);
            }
        }
        OpManagerLogger.printLog(4, "ApplyDeviceType: " + moName + " is now of type " + type + (category == null ? "" : " in " + category));
    }
}
