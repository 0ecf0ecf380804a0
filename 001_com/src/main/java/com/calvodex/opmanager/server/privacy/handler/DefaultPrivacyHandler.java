package com.calvodex.opmanager.server.privacy.handler;

import com.adventnet.me.opmanager.server.api.APIRequestParams;
import com.adventnet.me.opmanager.server.api.APIUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The privacy API's handler of personal data (PII) in the modules: a module this handler does not know
 * holds none, so its lookup answers an empty "data" list. The product's handler extends it with its modules.
 */
public class DefaultPrivacyHandler {

	public void getModuleData(APIRequestParams request, HttpServletRequest req, HttpServletResponse resp) throws Exception {
		Map moduleData = new HashMap();
		moduleData.put("data", new ArrayList());
		request.resp.sendResponse(resp, APIUtil.getInstance().mapToJSON(moduleData));
	}
}
