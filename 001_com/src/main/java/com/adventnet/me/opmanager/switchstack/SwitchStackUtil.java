/*
 * Decides whether a managed object is a switch stack by walking the stack member column over SNMP
 * and counting the rows that come back. The lookup goes from MOID to MO name (MODBUtil) to
 * topology object (TopoAPI); only SnmpNode objects are queried, using the node's own port,
 * community, time-out, retries and version. A new SnmpTarget is built for each call and released
 * after the walk. The class is a lazily created singleton.
 */
package com.adventnet.me.opmanager.switchstack;

import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.util.MODBUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.topodb.SnmpNode;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.snmp.beans.SnmpTarget;
import com.adventnet.snmp.snmp2.SnmpVarBind;

/**
 * Switch stacks: switches joined into one managed device, whose stack member table
 * (cswSwitchInfoTable of the stack MIB) lists more than one member.
 */
public class SwitchStackUtil {

    /** cswSwitchNumCurrent: one row per member of the stack. */
    private static final String STACK_MEMBER_OID = ".1.3.6.1.4.1.9.9.500.1.2.1.1.1";

    private static SwitchStackUtil switchStackUtil = null;

    private SwitchStackUtil() {
    }

    /**
     * Synchronized, so concurrent first calls still create only one instance.
     */
    public static synchronized SwitchStackUtil getInstance() {
        if (switchStackUtil == null) {
            switchStackUtil = new SwitchStackUtil();
        }
        return switchStackUtil;
    }

    /** True when the SNMP device of the MOID answers with more than one stack member. */
    public boolean isSwitchStackDevice(long moid) {
        String name = MODBUtil.getInstance().getMONameForId(Long.valueOf(moid));
        TopoAPI api = (TopoAPI) NmsUtil.getAPI("TopoAPI");
        // If the name is unknown or TopoAPI is unavailable, there is no object, and the instanceof
        // check below returns false.
        Object mo = name == null || api == null ? null : api.getByName(name);
        if (!(mo instanceof SnmpNode)) {
            return false;
        }
        SnmpNode nd = (SnmpNode) mo;
        SnmpTarget target = new SnmpTarget();
        // The target host is whatever APIUtil.getPollUsing gives for the node's name, not
        // necessarily the name itself.
        target.setTargetHost(APIUtil.getInstance().getPollUsing(nd.getName()));
        target.setTargetPort(nd.getSnmpport());
        target.setCommunity(nd.getCommunity());
        target.setTimeout(nd.getSnmpTimeout());
        target.setRetries(nd.getSnmpRetries());
        // The numbers are SNMP version codes: v1 is 0, v2c is 1 and v3 is 3. Any version string
        // other than v2 or v3, null included, falls through to v1.
        if ("v2".equalsIgnoreCase(nd.getVersion())) {
            target.setSnmpVersion(1);
        } else if ("v3".equalsIgnoreCase(nd.getVersion())) {
            target.setSnmpVersion(3);
            // For v3 the node's user name becomes the principal and its context name is set; the
            // community is set as well, but v3 does not use it.
            target.setPrincipal(nd.getUserName());
            target.setContextName(nd.getContextName());
        } else {
            target.setSnmpVersion(0);
        }
        target.setObjectID(STACK_MEMBER_OID);
        // Walks every row under the member column. A null result means no answer or an error,
        // which is logged with the target's error string.
        SnmpVarBind[][] members = target.snmpGetAllVariableBindings();
        if (members == null) {
            OpManagerLogger.printLog(4, "SwitchStackUtil :: no stack members from " + nd.getName() + " : " + target.getErrorString());
        }
        // Resources are released before the result is returned, on both the success path and the
        // null path.
        target.releaseResources();
        // One row (a standalone switch) or no answer gives false; two or more members give true.
        return members != null && members.length > 1;
    }
}
