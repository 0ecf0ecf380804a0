package com.adventnet.me.opmanager.server.widgets;

import java.util.HashMap;
import java.util.Map;

/**
 * What a widget's showEdit fills: the edit page to render and the values that page shows.
 */
public class EditWidgetResponse {

    private String page = null;
    private Map<String, Object> response = new HashMap<String, Object>();

    public void setPage(String page) {
        this.page = page;
    }

    public String getPage() {
        return page;
    }

    public void setResponse(String key, Object value) {
        response.put(key, value);
    }

    public Object getResponseValue(String key) {
        return response.get(key);
    }

    public Map<String, Object> getResponse() {
        return response;
    }
}
