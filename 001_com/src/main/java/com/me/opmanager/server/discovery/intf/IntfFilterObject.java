package com.me.opmanager.server.discovery.intf;

import com.adventnet.nms.topodb.SnmpInterface;

import java.util.Arrays;

/**
 * Which interfaces an interface discovery keeps: by admin and oper status (comma separated numbers,
 * "$SelectAll$" or null for all) and by interface type (physical media numbers, the same way).
 */
public class IntfFilterObject {

    public static final String SELECT_ALL = "$SelectAll$";

    private String intfTypes;
    private String adminStates;
    private String operStates;

    protected IntfFilterObject() {
    }

    public IntfFilterObject(String intfTypes, String adminStates, String operStates) {
        this.intfTypes = intfTypes;
        this.adminStates = adminStates;
        this.operStates = operStates;
    }

    private static boolean allows(String allowed, int value) {
        if (allowed == null || allowed.trim().isEmpty() || SELECT_ALL.equals(allowed)) {
            return true;
        }
        return Arrays.asList(allowed.replace(" ", "").split(",")).contains(String.valueOf(value));
    }

    boolean doFilter(SnmpInterface intf) {
        return allows(intfTypes, intf.getPhysMedia()) && allows(adminStates, intf.getIfAdminStatus()) && allows(operStates, intf.getIfOperStatus());
    }
}
