package com.adventnet.me.opmanager.service.tpiservice.model.sdp;

import com.adventnet.me.opmanager.service.tpiservice.model.TPIModelInterface;

/**
 * A note added to an existing request through the V3 API (its description).
 */
public class SDPV3Notes implements TPIModelInterface {
    private String description;

    public SDPV3Notes(String description) {
        this.description = description;
    }

    public String getDescription() { return description; }
}
