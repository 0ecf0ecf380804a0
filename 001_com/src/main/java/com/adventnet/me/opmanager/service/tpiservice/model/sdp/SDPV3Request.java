package com.adventnet.me.opmanager.service.tpiservice.model.sdp;

/**
 * A help-desk request in the form of the V3 API: as SDPRequest, with the status given by id and the
 * URL the help desk calls back when the request is closed.
 */
public class SDPV3Request extends SDPRequest {
    private String callback_url;

    public SDPV3Request() {
    }

    /** A request with only a subject and a requester (the test request of a connection check). */
    public SDPV3Request(String subject, String requester) {
        setSubject(subject);
        setRequester(requester);
    }

    public SDPV3Request(Long woId, String subject, String category, String subcategory, String item, String technician, String group, String priority, String description, String requester, String entity, String time, String source, String bvName) {
        this(woId, subject, category, subcategory, item, technician, group, priority, description, requester, entity, time, source, bvName, null);
    }

    public SDPV3Request(Long woId, String subject, String category, String subcategory, String item, String technician, String group, String priority, String description, String requester, String entity, String time, String source, String bvName, String callback_url) {
        super(woId, subject, category, subcategory, item, technician, group, priority, description, requester, entity, time, source, bvName);
        this.callback_url = callback_url;
    }

    public Long getWoId() { return getwoId(); }
    public void setWoId(Long woId) { setwoId(woId); }
    public String getCallback_url() { return callback_url; }
    public void setCallback_url(String callback_url) { this.callback_url = callback_url; }
}
