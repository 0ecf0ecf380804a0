package com.adventnet.me.opmanager.service.tpiservice.model.slack;

import com.adventnet.me.opmanager.service.tpiservice.model.TPIModelInterface;

/**
 * A channel of the chat workspace (id, name, private or public), as the chat API lists it.
 */
public class SlackChannel implements TPIModelInterface {
    private String id;
    private String name;
    private boolean is_private;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public boolean getIs_private() { return is_private; }
    public void setIs_private(boolean is_private) { this.is_private = is_private; }
}
