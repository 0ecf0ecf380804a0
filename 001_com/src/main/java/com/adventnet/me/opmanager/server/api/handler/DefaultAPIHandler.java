package com.adventnet.me.opmanager.server.api.handler;

import com.adventnet.me.opmanager.server.api.APIDBUtil;
import com.adventnet.me.opmanager.server.api.APIRequestParams;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;

import java.lang.reflect.Method;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Base of the API handlers. Runs the operation the servlet found: the handler's public method of
 * the operation's name, taking (APIRequestParams, HttpServletRequest, HttpServletResponse). A handler
 * class that does not extend this one (e.g. EmbedApiHandler) is run through a DefaultAPIHandler
 * made for it.
 */
public class DefaultAPIHandler {

	protected APIUtil util = APIUtil.getInstance();
	protected APIDBUtil dbUtil = APIDBUtil.getInstance();
	private Object target = this;

	public DefaultAPIHandler() {
	}

	public DefaultAPIHandler(Object target) {
		this.target = target;
	}

	public void processRequest(HttpServletRequest request, HttpServletResponse response) throws Exception {
		String apiName = util.getAPIName();
		String format = request.getRequestURI().contains("/api/xml") ? "xml" : "json";
		APIRequestParams params = new APIRequestParams(request, response, format, request.getParameter("jsoncallback"));
		Method method = target.getClass().getMethod(apiName, APIRequestParams.class, HttpServletRequest.class, HttpServletResponse.class);
		OpManagerLogger.printLog(4, "DefaultAPIHandler:: processRequest:: " + target.getClass().getSimpleName() + "." + apiName);
		method.invoke(target, params, request, response);
	}
}
