/*
 * A mutable holder for one outgoing HTTP call, filled through its setters. Every object field
 * starts null and timeOut starts at zero. Getters hand back the stored references themselves, so
 * nothing is copied on the way in or out.
 */
package com.adventnet.me.opmanager.service.tpiservice.model.webhook;

import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;

/**
 * A webhook call as the webhook service sends it: URL without query, method, headers, the body
 * (raw entity or form fields by body type), query parameters and time-out (seconds).
 */
public class WebhookParams {
    private String url;
    private String methodType;
    /**
     * The raw request body, for body types that are not sent as form fields.
     */
    private HttpEntity entity;
    /**
     * Form fields sent as multipart form data; kept apart from urlEncodeParams because the two are
     * encoded differently.
     */
    private List<NameValuePair> formDataParams;
    private List<NameValuePair> urlEncodeParams;
    /**
     * Parameters for the query string, held apart from url.
     */
    private List<NameValuePair> queryParams;
    /**
     * Names which of entity, formDataParams or urlEncodeParams carries the body; this class does
     * not check that the others are left empty.
     */
    private String requestBodyType;
    private Header[] headerArray;
    private int timeOut;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getMethodType() {
        return methodType;
    }

    public void setMethodType(String methodType) {
        this.methodType = methodType;
    }

    public HttpEntity getEntity() {
        return entity;
    }

    public void setEntity(HttpEntity entity) {
        this.entity = entity;
    }

    public List<NameValuePair> getFormDataParams() {
        return formDataParams;
    }

    public void setFormDataParams(List<NameValuePair> formDataParams) {
        this.formDataParams = formDataParams;
    }

    public List<NameValuePair> getUrlEncodeParams() {
        return urlEncodeParams;
    }

    public void setUrlEncodeParams(List<NameValuePair> urlEncodeParams) {
        this.urlEncodeParams = urlEncodeParams;
    }

    public List<NameValuePair> getQueryParams() {
        return queryParams;
    }

    public void setQueryParams(List<NameValuePair> queryParams) {
        this.queryParams = queryParams;
    }

    public String getRequestBodyType() {
        return requestBodyType;
    }

    public void setRequestBodyType(String requestBodyType) {
        this.requestBodyType = requestBodyType;
    }

    public Header[] getHeaderArray() {
        return headerArray;
    }

    public void setHeaderArray(Header[] headerArray) {
        // Stores the array reference itself, so later changes to the caller's array show through
        // getHeaderArray.
        this.headerArray = headerArray;
    }

    public int getTimeOut() {
        return timeOut;
    }

    public void setTimeOut(int timeOut) {
        this.timeOut = timeOut;
    }
}
