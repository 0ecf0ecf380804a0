/*
 * Runs one API operation per request by reflection: processRequest takes the operation name from
 * the shared APIUtil, picks XML or JSON from the request URI, and wraps the request, response,
 * format and JSONP callback in an APIRequestParams. It then finds the public method of that name
 * on the target and invokes it with the three arguments. The target is this handler unless another
 * object is passed to the constructor. The public stub methods answer every map, rack, floor and
 * layer 2 operation with an unknown-URL error until a subclass overrides them.
 */
package com.adventnet.me.opmanager.server.api.handler;

import com.adventnet.me.opmanager.server.api.APIDBUtil;
import com.adventnet.me.opmanager.server.api.APIError;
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

	/**
	 * Shared singletons, inherited by every subclass so that their operation methods use the same
	 * helper and database utility instances.
	 */
	protected APIUtil util = APIUtil.getInstance();
	protected APIDBUtil dbUtil = APIDBUtil.getInstance();
	/**
	 * Defaults to this, so a subclass built with the no-argument constructor dispatches to its own
	 * public methods.
	 */
	private Object target = this;

	public DefaultAPIHandler() {
	}

	/**
	 * Dispatching goes to the given object's class. If that class lacks the operation, getMethod
	 * throws NoSuchMethodException to the caller, because the unknown-URL stubs exist only on
	 * DefaultAPIHandler and its subclasses.
	 */
	public DefaultAPIHandler(Object target) {
		this.target = target;
	}

	public void processRequest(HttpServletRequest request, HttpServletResponse response) throws Exception {
		String apiName = util.getAPIName();
		// The check matches anywhere in the URI. For example, "/api/xml/device/list" gives "xml",
		// while "/api/json/device/list" or any other path gives "json".
		String format = request.getRequestURI().contains("/api/xml") ? "xml" : "json";
		// The jsoncallback parameter is null when the request does not carry it.
		APIRequestParams params = new APIRequestParams(request, response, format, request.getParameter("jsoncallback"));
		// The lookup needs the exact parameter types (APIRequestParams, HttpServletRequest,
		// HttpServletResponse) and a public method, inherited or declared. An overload with other
		// parameters or a non-public method is not found and throws NoSuchMethodException.
		Method method = target.getClass().getMethod(apiName, APIRequestParams.class, HttpServletRequest.class, HttpServletResponse.class);
		// The log is written before the call, so the operation is recorded even if the invocation
		// then fails.
		OpManagerLogger.printLog(4, "DefaultAPIHandler:: processRequest:: " + target.getClass().getSimpleName() + "." + apiName);
		// Any exception thrown by the operation arrives wrapped in an InvocationTargetException,
		// which propagates out of processRequest.
		method.invoke(target, params, request, response);
	}

	/**
	 * The map, rack and floor operations; a handler that supports them overrides these. Called on
	 * one that does not, they answer as an unknown URL.
	 */
	public void extractGMap(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
		// These stubs are public, so getMethod finds them on any subclass that does not override
		// them. A request for such an operation then gets the unknown-URL error rather than a
		// reflection exception.
		APIError.unKnownURLErr(request, response);
	}

	public void extractRegionMap(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
		APIError.unKnownURLErr(request, response);
	}

	public void removeDeviceFromGMap(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
		APIError.unKnownURLErr(request, response);
	}

	public void saveGMapLocation(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
		APIError.unKnownURLErr(request, response);
	}

	public void listNonGMapDevices(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
		APIError.unKnownURLErr(request, response);
	}

	public void listRacks(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
		APIError.unKnownURLErr(request, response);
	}

	public void getRackDetails(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
		APIError.unKnownURLErr(request, response);
	}

	public void addRack(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
		APIError.unKnownURLErr(request, response);
	}

	public void updateRack(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
		APIError.unKnownURLErr(request, response);
	}

	public void deleteRack(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
		APIError.unKnownURLErr(request, response);
	}

	public void getDevicesForRackMapping(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
		APIError.unKnownURLErr(request, response);
	}

	public void listFloors(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
		APIError.unKnownURLErr(request, response);
	}

	public void getFloorDetails(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
		APIError.unKnownURLErr(request, response);
	}

	public void addFloor(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
		APIError.unKnownURLErr(request, response);
	}

	public void updateFloor(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
		APIError.unKnownURLErr(request, response);
	}

	public void deleteFloor(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
		APIError.unKnownURLErr(request, response);
	}

	public void getRacksForFloorMapping(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
		APIError.unKnownURLErr(request, response);
	}

	/**
	 * The layer 2 map operations (maps, visual properties, coordinates, zoom) fall back the same
	 * way.
	 */
	public void getLayer2Maps(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
		APIError.unKnownURLErr(request, response);
	}

	public void getLayer2VisualProps(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
		APIError.unKnownURLErr(request, response);
	}

	public void updateLayer2VisualProps(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
		APIError.unKnownURLErr(request, response);
	}

	public void updateLayer2Coordinates(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
		APIError.unKnownURLErr(request, response);
	}

	public void updateLayer2Zoom(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
		APIError.unKnownURLErr(request, response);
	}

	/**
	 * The map property and device type operations are also unsupported by default.
	 */
	public void updateMapProperties(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
		APIError.unKnownURLErr(request, response);
	}

	public void getMapProperties(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
		APIError.unKnownURLErr(request, response);
	}

	public void getMapDeviceTypes(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
		APIError.unKnownURLErr(request, response);
	}

	/**
	 * Import and export of map devices answer unknown URL unless overridden.
	 */
	public void importDevicesToMap(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
		APIError.unKnownURLErr(request, response);
	}

	public void exportMapDevices(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
		APIError.unKnownURLErr(request, response);
	}
}
