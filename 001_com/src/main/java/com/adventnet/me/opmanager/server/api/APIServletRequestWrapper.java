/*
 * Parameter lookups are answered from a copy of the wrapped request's parameter map, taken once at
 * construction, so setParameter and removeParameter change what later readers see while the
 * wrapped request's own parameters stay as they were.
 */
package com.adventnet.me.opmanager.server.api;

import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * A request whose parameters can be changed before it is handed on: set and removed parameters
 * replace the original request's.
 */
public class APIServletRequestWrapper extends HttpServletRequestWrapper {

	private final Map<String, String[]> parameters;

	public APIServletRequestWrapper(HttpServletRequest request) {
		super(request);
		// A LinkedHashMap keeps the original order, so names that are set later come after it.
		parameters = new LinkedHashMap<String, String[]>(request.getParameterMap());
	}

	public void setParameter(String name, String value) {
		parameters.put(name, new String[] { value });
	}

	public void removeParameter(String name) {
		parameters.remove(name);
	}

	@Override
	public String getParameter(String name) {
		String[] values = parameters.get(name);
		// An empty value array gives null, just as a missing name does.
		return (values == null || values.length == 0) ? null : values[0];
	}

	@Override
	public String[] getParameterValues(String name) {
		return parameters.get(name);
	}

	@Override
	public Map<String, String[]> getParameterMap() {
		// The map is a read-only live view, so it reflects later set and remove calls.
		return Collections.unmodifiableMap(parameters);
	}

	@Override
	public Enumeration<String> getParameterNames() {
		return Collections.enumeration(parameters.keySet());
	}
}
