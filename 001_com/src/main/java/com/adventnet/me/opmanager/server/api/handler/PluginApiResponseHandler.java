package com.adventnet.me.opmanager.server.api.handler;

import com.adventnet.me.opmanager.server.api.APIRequestParams;
import com.adventnet.me.opmanager.server.api.APIResponse;
import com.adventnet.nms.util.NmsUtil;

import java.text.MessageFormat;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class PluginApiResponseHandler extends DefaultAPIHandler {

    public PluginApiResponseHandler() {
    }

    /**
     * Both plugin endpoints have empty bodies and send no response.
     */
    public void getPluginData(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {

    }

    public void getProbes(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {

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
