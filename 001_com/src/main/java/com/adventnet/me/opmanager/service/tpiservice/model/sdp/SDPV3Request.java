package com.adventnet.me.opmanager.service.tpiservice.model.sdp;

import com.adventnet.me.opmanager.service.tpiservice.model.TPIModelInterface;

/**
 * A help-desk request in the form of the V3 API: as SDPRequest, with the status given by id and the
 * URL the help desk calls back when the request is closed.
 */
public class SDPV3Request implements TPIModelInterface {
    private Long woId;
    private String subject;
    private String category;
    private String subcategory;
    private String item;
    private String technician;
    private String group;
    private String priority;
    private String description;
    private String requester;
    private String entity;
    private String time;
    private String source;
    private String bvName;
    private String callback_url;
    private String status;
    private boolean isClosed;

    public SDPV3Request() {
    }

    /** A request with only a subject and a requester (the test request of a connection check). */
    public SDPV3Request(String subject, String requester) {
        this.subject = subject;
        this.requester = requester;
    }

    public SDPV3Request(Long woId, String subject, String category, String subcategory, String item, String technician, String group, String priority, String description, String requester, String entity, String time, String source, String bvName) {
        this(woId, subject, category, subcategory, item, technician, group, priority, description, requester, entity, time, source, bvName, null);
    }

    public SDPV3Request(Long woId, String subject, String category, String subcategory, String item, String technician, String group, String priority, String description, String requester, String entity, String time, String source, String bvName, String callback_url) {
        this.woId = woId;
        this.subject = subject;
        this.category = category;
        this.subcategory = subcategory;
        this.item = item;
        this.technician = technician;
        this.group = group;
        this.priority = priority;
        this.description = description;
        this.requester = requester;
        this.entity = entity;
        this.time = time;
        this.source = source;
        this.bvName = bvName;
        this.callback_url = callback_url;
    }

    public Long getWoId() { return woId; }
    public void setWoId(Long woId) { this.woId = woId; }
    public String getSubject() { return subject; }
    public void setSubject(String subject) { this.subject = subject; }
    public String getCategory() { return category; }
    public String getSubcategory() { return subcategory; }
    public String getItem() { return item; }
    public String getTechnician() { return technician; }
    public String getGroup() { return group; }
    public String getPriority() { return priority; }
    public String getDescription() { return description; }
    public String getRequester() { return requester; }
    public void setRequester(String requester) { this.requester = requester; }
    public String getEntity() { return entity; }
    public String getTime() { return time; }
    public String getSource() { return source; }
    public String getBvName() { return bvName; }
    public String getCallback_url() { return callback_url; }
    public void setCallback_url(String callback_url) { this.callback_url = callback_url; }
    public String getStatus() { return status; }
    public void setStatus(String status) { this.status = status; }
    public boolean getisClosed() { return isClosed; }
    public void setisClosed(boolean isClosed) { this.isClosed = isClosed; }
}
