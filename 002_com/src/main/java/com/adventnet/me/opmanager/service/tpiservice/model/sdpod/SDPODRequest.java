package com.adventnet.me.opmanager.service.tpiservice.model.sdpod;

import com.adventnet.me.opmanager.service.tpiservice.model.TPIModelInterface;

/**
 * A request of the cloud help desk, as it answered a request raised for an alarm (its id).
 */
public class SDPODRequest implements TPIModelInterface {
    private String id;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
}
