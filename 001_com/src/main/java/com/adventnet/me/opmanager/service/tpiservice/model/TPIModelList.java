package com.adventnet.me.opmanager.service.tpiservice.model;

import java.util.ArrayList;

/**
 * The records of one kind an integration's server answered with.
 */
public class TPIModelList<T extends TPIModelInterface> extends ArrayList<T> {

    /** The records as a JSON array, one object a record. */
    public org.json.JSONArray toJSONArray() {
        org.json.JSONArray array = new org.json.JSONArray();
        for (T record : this) {
            array.put(record.toJSONObject());
        }
        return array;
    }
}
