package com.adventnet.me.opmanager.service.tpiservice.model.sdp;

import com.adventnet.me.opmanager.service.tpiservice.model.TPIModelInterface;

/**
 * A request category of the help desk, by id.
 */
public class SDPCategory implements TPIModelInterface {
    private String id;

    public SDPCategory(String id) {
        this.id = id;
    }

    public String getId() { return id; }
}
