package com.adventnet.me.opmanager.service.tpiservice.model.sdp;

import org.json.JSONObject;

import com.adventnet.me.opmanager.service.tpiservice.model.TPIModelInterface;

/**
 * The input data of a help-desk API call (e.g. account name, site name, category id).
 */
public class SDPInputObject implements TPIModelInterface {
    private JSONObject input_data = new JSONObject();

    public JSONObject getInput_data() { return input_data; }
    public void setInput_data(JSONObject input_data) { this.input_data = input_data; }
}
