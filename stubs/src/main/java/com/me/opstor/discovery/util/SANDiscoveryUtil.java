// Stand-in for the storage add-on's device discovery (com.me.opstor, a sibling product, not installed): it adds
// no storage device and answers with the add-on's "not available" code.
package com.me.opstor.discovery.util;

import com.adventnet.me.opmanager.server.api.APIRequestParams;

import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

public class SANDiscoveryUtil
{
    public int addStorageDevice(APIRequestParams params, HttpServletRequest request, Properties auditProps)
    {
        auditProps.put("DESCRIPTION", "Storage device discovery is not available");
        auditProps.put("LEVEL", 1);
        return 5127;
    }
}
