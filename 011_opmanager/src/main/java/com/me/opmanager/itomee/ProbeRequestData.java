/*
 * Serializable holder pairing a probe request id with a module id; getModuleId widens the stored
 * int module id to long.
 */
package com.me.opmanager.itomee;

import java.io.Serializable;

public class ProbeRequestData implements Serializable{
    
    private long probeRequestId;
    private int moduleId;

    public long getModuleId() {
        return moduleId;
    }

    public void setModuleId(int moduleId) {
        this.moduleId = moduleId;
    }
    
    public long getProbeRequestId() {
        return probeRequestId;
    }

    public void setProbeRequestId(long probeRequestId) {
        this.probeRequestId = probeRequestId;
    }
    

}
