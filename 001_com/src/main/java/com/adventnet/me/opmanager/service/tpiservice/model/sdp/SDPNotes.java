package com.adventnet.me.opmanager.service.tpiservice.model.sdp;

import com.adventnet.me.opmanager.service.tpiservice.model.TPIModelInterface;

/**
 * A note added to an existing help-desk request (work order id and text).
 */
public class SDPNotes implements TPIModelInterface {
    private String woID;
    private String notesText;

    public String getWoID() { return woID; }
    public void setWoID(String woID) { this.woID = woID; }
    public String getNotesText() { return notesText; }
    public void setNotesText(String notesText) { this.notesText = notesText; }
}
