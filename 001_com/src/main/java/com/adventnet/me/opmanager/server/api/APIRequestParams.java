package com.adventnet.me.opmanager.server.api;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * What an API operation gets besides the servlet request and response: the response object of the
 * requested format (json or xml), which the handler fills and sends.
 */
public class APIRequestParams {

	public APIResponse resp = null;
	public HttpServletRequest request = null;
	public HttpServletResponse response = null;

	public APIRequestParams(HttpServletRequest request, HttpServletResponse response, String format, String jsoncallback) {
		this.request = request;
		this.response = response;
		this.resp = "xml".equalsIgnoreCase(format) ? new XmlResponse() : new JsonResponse();
		this.resp.jsoncallback = jsoncallback;
	}
}
