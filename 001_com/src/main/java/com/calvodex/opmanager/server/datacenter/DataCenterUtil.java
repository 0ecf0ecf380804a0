/*
 * Keeps one DataCenterUtil, created on the first getInstance() call; the class shown holds no
 * other state or methods.
 */
package com.calvodex.opmanager.server.datacenter;

/**
 * Shared helpers of the data center entities.
 */
public class DataCenterUtil {

    private static DataCenterUtil dcUtil = null;

    private DataCenterUtil() {
    }

    public static synchronized DataCenterUtil getInstance() {
        if (dcUtil == null) {
            dcUtil = new DataCenterUtil();
        }
        return dcUtil;
    }
}
