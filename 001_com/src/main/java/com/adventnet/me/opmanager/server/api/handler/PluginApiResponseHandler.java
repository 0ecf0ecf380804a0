package com.adventnet.me.opmanager.server.api.handler;

import com.adventnet.me.opmanager.server.api.APIRequestParams;
import com.adventnet.me.opmanager.server.api.APIResponse;
import com.adventnet.nms.util.NmsUtil;
import com.calvodex.opmanager.server.plugin.PluginXmlParser;
import com.me.opmanager.itomee.OpmeeHandler;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class PluginApiResponseHandler extends DefaultAPIHandler {

    public PluginApiResponseHandler() {
    }

    /**
     * The details the plugin-details file gives the plugin named by pluginName (its modules, each with its data
     * list); an empty list for a plugin it does not hold.
     */
    public void getPluginData(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        String pluginName = request.getParameter("pluginName");
        if (pluginName == null) {
            params.resp.prop.put("params", "pluginName");
            params.resp.sendResponse(response, getResponseData(params.resp, 5003));
            return;
        }
        PluginXmlParser.getInstance();
        List modules = PluginXmlParser.getPluginDatasList(pluginName);
        params.resp.sendResponse(response, util.listToJSON(modules == null ? new ArrayList() : modules));
    }

    /** The probes known to this server, as the probe list of the enterprise API gives them. */
    public void getProbes(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        params.resp.sendResponse(response, util.listToJSON(OpmeeHandler.getInstance().getProbeList()));
    }

    /**
     * Builds an error reply; only code 5003 gets a message, the missing "params" value formatted
     * in, and every other code passes a null message.
     */
    private String getResponseData(APIResponse resp, int respCode) {
        String msg= null;
        switch(respCode){
            case 5003: msg = MessageFormat.format(NmsUtil.GetString("webclient.api.parametermissing"), resp.prop.get("params"));
                break;
        }
        return resp.getErrorResponse(respCode, msg);
    }
}
