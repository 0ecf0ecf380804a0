// Stand-in for the host framework's alarm note: who wrote which note on which alarm.
package com.adventnet.nms.alertdb;

public class AlertAnnotation
{
    private String entity;
    private String who;
    private String notes;
    private long time = System.currentTimeMillis();

    public String getEntity() { return entity; }
    public void setEntity(String entity) { this.entity = entity; }
    public String getWho() { return who; }
    public void setWho(String who) { this.who = who; }
    public String getNotes() { return notes; }
    public void setNotes(String notes) { this.notes = notes; }
    public long getTime() { return time; }
}
