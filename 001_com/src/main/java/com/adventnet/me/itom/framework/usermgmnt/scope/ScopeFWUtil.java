/*
 * Checks, for each parameter an API operation declares, whether the requesting user may use the
 * value sent. invokeScopeHandler reads the user from the thread-local map and the user cache. It
 * then wraps each parameter present in the request, together with that user, in a
 * ScopeValidationData and calls by reflection the handler method the parameter's spec names.
 * Handler objects are created once per class name in the synchronized getHandler and kept for
 * later requests.
 */
package com.adventnet.me.itom.framework.usermgmnt.scope;

import com.adventnet.me.itom.framework.usermgmnt.ITOMAAAUtil;
import com.adventnet.me.opmanager.server.cache.ITOMCacheUtil;
import com.adventnet.me.opmanager.server.util.OpManagerAPICache;
import com.adventnet.me.opmanager.utils.OpManagerLogger;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Runs the scope checks declared for an API operation: for each request parameter, the scope
 * handler method named for it ("<handler class in this package>.<method>") is asked whether the
 * user may use the parameter's value. The first refusal ends the checks.
 */
public class ScopeFWUtil {

	private static ScopeFWUtil scopeFWUtil = null;
	/**
	 * Handler class simple name to its single instance, shared by every request and thread.
	 */
	private Map<String, Object> handlers = new HashMap<String, Object>();

	private ScopeFWUtil() {
	}

	public static synchronized ScopeFWUtil getInstance() {
		if (scopeFWUtil == null) {
			scopeFWUtil = new ScopeFWUtil();
		}
		return scopeFWUtil;
	}

	/**
	 * @return isAllowedToAccess, and paramName of the parameter refused
	 */
	public Map invokeScopeHandler(Map<String, String> scopeParams, Map threadLocal, HttpServletRequest request, HttpServletResponse response) throws Exception {
		Map respMap = new HashMap();
		// -1 stands for no user when the thread-local map or its USERID is missing, and the cache
		// lookup below then uses -1 as its key.
		long userId = (threadLocal == null || threadLocal.get("USERID") == null) ? -1L : Long.parseLong(String.valueOf(threadLocal.get("USERID")));
		String userName = threadLocal == null ? null : (String) threadLocal.get("USERNAME");
		OpManagerAPICache apicache = (OpManagerAPICache) ITOMCacheUtil.getInstance().get("userIdcache", userId);
		List<String> roles = apicache == null ? null : apicache.getUserRole();
		Set<String> permissions = apicache == null ? null : apicache.getPermissions();
		// A null attribute becomes the text "null" and so false, while a Boolean TRUE or the text
		// "true" gives true; isAPIClient, by contrast, counts only when it is a Boolean TRUE.
		boolean isMSPReq = Boolean.valueOf(String.valueOf(request.getSession().getAttribute("isMSPCentralRequest")));
		boolean isClientReq = Boolean.TRUE.equals(request.getSession().getAttribute("isAPIClient"));
		// Parameters are checked in the map's iteration order, so that order decides which refusal
		// is reported; parameters missing from the request are skipped, and a request with none of
		// them is allowed.
		for (Map.Entry<String, String> entry : scopeParams.entrySet()) {
			String paramValue = request.getParameter(entry.getKey());
			if (paramValue == null) {
				continue;
			}
			ScopeValidationData scopeData = new ScopeValidationData(entry.getKey(), paramValue, userId, userName, roles, permissions,
					ITOMAAAUtil.checkUserPermission("bvRestricted"), isMSPReq, isClientReq);
			String spec = entry.getValue();
			// The spec splits at its last dot: "DeviceHandler.checkDevice" loads DeviceHandler
			// from this package and calls its public checkDevice(ScopeValidationData,
			// HttpServletRequest, HttpServletResponse), which must answer with a Boolean.
			int dot = spec.lastIndexOf('.');
			Object handler = getHandler(spec.substring(0, dot));
			Method method = handler.getClass().getMethod(spec.substring(dot + 1), ScopeValidationData.class, HttpServletRequest.class, HttpServletResponse.class);
			boolean allowed = (Boolean) method.invoke(handler, scopeData, request, response);
			if (!allowed) {
				OpManagerLogger.printLog(1, "ScopeFWUtil:: " + spec + " refused the value of " + entry.getKey());
				respMap.put("isAllowedToAccess", false);
				respMap.put("paramName", entry.getKey());
				return respMap;
			}
		}
		respMap.put("isAllowedToAccess", true);
		return respMap;
	}

	private synchronized Object getHandler(String className) throws Exception {
		Object handler = handlers.get(className);
		if (handler == null) {
			handler = Class.forName(ScopeFWUtil.class.getPackage().getName() + "." + className).getDeclaredConstructor().newInstance();
			handlers.put(className, handler);
		}
		return handler;
	}
}
