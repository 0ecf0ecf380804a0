/*
 * Carries the fields of one help-desk request raised for an alarm. The fields from the work order
 * id to the business view are set together by the 14-argument constructor. Account, site, status,
 * close status, creator and the closed flag have their own setters and are filled separately.
 */
package com.adventnet.me.opmanager.service.tpiservice.model.sdp;

import com.adventnet.me.opmanager.service.tpiservice.model.TPIModelInterface;

/**
 * A help-desk request (work order) as raised for an alarm: the work order id, subject, category,
 * subcategory, item, technician, group, priority, description and requester, the alarm's entity and
 * time it belongs to, the asset (source) and business view it was raised for, and the MSP account,
 * site and open/close status names where those apply. isClosed tells whether the help desk reports
 * the request as closed.
 */
public class SDPRequest implements TPIModelInterface {
    /**
     * Boxed, so it stays null until a work order id is known.
     */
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
    private String accountName;
    private String siteName;
    private String status;
    private String closeStatus;
    private String createdBy;
    /**
     * False until setisClosed is called.
     */
    private boolean isClosed;

    public SDPRequest() {
    }

    /**
     * Leaves account, site, status, close status and creator null and isClosed false.
     */
    public SDPRequest(Long woId, String subject, String category, String subcategory, String item, String technician, String group, String priority, String description, String requester, String entity, String time, String source, String bvName) {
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
    }

    public Long getwoId() { return woId; }
    public void setwoId(Long woId) { this.woId = woId; }
    public String getSubject() { return subject; }
    public void setSubject(String subject) { this.subject = subject; }
    /**
     * Category down to business view have getters only, so after construction only the
     * constructor's values stand.
     */
    public String getCategory() { return category; }
    public String getSubcategory() { return subcategory; }
    public String getItem() { return item; }
    public String getTechnician() { return technician; }
    public String getGroup() { return group; }
    public String getPriority() { return priority; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public String getRequester() { return requester; }
    public void setRequester(String requester) { this.requester = requester; }
    public String getEntity() { return entity; }
    public String getTime() { return time; }
    public String getSource() { return source; }
    public String getBvName() { return bvName; }
    public String getAccountName() { return accountName; }
    public void setAccountName(String accountName) { this.accountName = accountName; }
    public String getSiteName() { return siteName; }
    public void setSiteName(String siteName) { this.siteName = siteName; }
    public String getStatus() { return status; }
    public void setStatus(String status) { this.status = status; }
    public String getCloseStatus() { return closeStatus; }
    public void setCloseStatus(String closeStatus) { this.closeStatus = closeStatus; }
    public String getCreatedBy() { return createdBy; }
    public void setCreatedBy(String createdBy) { this.createdBy = createdBy; }
    public boolean getisClosed() { return isClosed; }
    public void setisClosed(boolean isClosed) { this.isClosed = isClosed; }
}
