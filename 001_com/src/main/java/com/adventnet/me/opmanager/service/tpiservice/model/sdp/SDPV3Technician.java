package com.adventnet.me.opmanager.service.tpiservice.model.sdp;

import com.adventnet.me.opmanager.service.tpiservice.model.TPIModelInterface;

/**
 * The technicians of one help-desk group (V3 API), by group id.
 */
public class SDPV3Technician implements TPIModelInterface {
    private String groupId;

    public String getGroupId() { return groupId; }
    public void setGroupId(String groupId) { this.groupId = groupId; }
}
