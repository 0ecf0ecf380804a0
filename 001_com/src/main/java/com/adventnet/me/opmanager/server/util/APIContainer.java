/*
 * Builds, on the first getInstance call, a lookup of REST API operations from a configuration
 * file, keyed by version, module path and name. loadOperations parses each declaration, getHandler
 * creates or reuses the handler object for its class, and setFlag stores the trailing flags on the
 * ApiOperation. getOperation and isAPIAllowedInContext read the result; the file is not read
 * again.
 */
package com.adventnet.me.opmanager.server.util;

import com.adventnet.me.opmanager.server.api.handler.DefaultAPIHandler;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.PureUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The operations of the REST API, read once from conf/api-operations.conf. Each line declares one
 * operation: version, module path, operation name, HTTP method, handler class and optional
 * KEY=VALUE flags (MODULE, INTERNAL, SUPPORTED, MSP_FLOW, MSP_PRIORITY, PERMISSION, RESTRICT, SCOPE,
 * or any other name, read through ApiOperation.getBooleanProp).
 */
public class APIContainer {

	public static String noAuthMsg = "webclient.general.noprivilege";
	public static String OPERATIONS_FILE = "api-operations.conf";

	private static APIContainer container = null;
	/**
	 * Keys look like v1:device/list: the version, module path and name tokens as written in the
	 * file.
	 */
	private Map<String, ApiOperation> operations = new HashMap<String, ApiOperation>();
	/**
	 * One handler per class name, shared by every operation naming that class.
	 */
	private Map<String, DefaultAPIHandler> handlers = new HashMap<String, DefaultAPIHandler>();
	/**
	 * Classes that failed once; they are neither retried nor logged again.
	 */
	private Set<String> unloadable = new HashSet<String>();

	private APIContainer() {
		loadOperations(new File(PureUtils.confDir, OPERATIONS_FILE));
	}

	public static synchronized APIContainer getInstance() {
		if (container == null) {
			container = new APIContainer();
		}
		return container;
	}

	/**
	 * The operation called by <modulePath>/<name>; version is "/v1", "/v2" or null (taken as v1).
	 */
	public ApiOperation getOperation(String modulePath, String name, String version) {
		// Only the first slash is removed, so /v2 and v2 both give v2; the call (device, list,
		// /v2) looks up v2:device/list.
		String ver = (version == null) ? "v1" : version.replaceFirst("/", "");
		return operations.get(ver + ":" + modulePath + "/" + name);
	}

	/**
	 * Operations declared PROBE_ONLY run on a probe and not in the central server's context.
	 */
	public static boolean isAPIAllowedInContext(ApiOperation operation) {
		return !operation.getBooleanProp("PROBE_ONLY");
	}

	private void loadOperations(File file) {
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader(file));
			String line;
			while ((line = reader.readLine()) != null) {
				line = line.trim();
				if (line.length() == 0 || line.startsWith("#")) {
					continue;
				}
				// Tokens are split on whitespace, so no flag value can contain a space.
				String[] tokens = line.split("\\s+");
				if (tokens.length < 5) {
					OpManagerLogger.printLog(1, "APIContainer:: bad declaration : " + line);
					continue;
				}
				DefaultAPIHandler handler = getHandler(tokens[4]);
				// Operations whose handler cannot be built are skipped; getHandler has already
				// logged the reason.
				if (handler == null) {
					continue;
				}
				ApiOperation operation = new ApiOperation(tokens[0], tokens[1], tokens[2], tokens[3], handler);
				for (int i = 5; i < tokens.length; i++) {
					setFlag(operation, tokens[i]);
				}
				// A later line with the same version, path and name replaces the earlier one.
				operations.put(tokens[0] + ":" + tokens[1] + "/" + tokens[2], operation);
			}
			OpManagerLogger.printLog(3, "APIContainer:: " + operations.size() + " operations loaded from " + file);
		} catch (Exception ex) {
			OpManagerLogger.printErr(1, "APIContainer:: Exception while reading " + file, ex);
		} finally {
			try {
				if (reader != null) {
					reader.close();
				}
			} catch (Exception ex) {
			}
		}
	}

	private DefaultAPIHandler getHandler(String className) {
		DefaultAPIHandler handler = handlers.get(className);
		if (handler == null && !unloadable.contains(className)) {
			try {
				Object instance = Class.forName(className).getDeclaredConstructor().newInstance();
				// Objects that are not a DefaultAPIHandler are wrapped in one built around them.
				handler = (instance instanceof DefaultAPIHandler) ? (DefaultAPIHandler) instance : new DefaultAPIHandler(instance);
				handlers.put(className, handler);
			} catch (Throwable ex) {
				unloadable.add(className);
				OpManagerLogger.printErr(1, "APIContainer:: handler " + className + " could not be loaded; its operations are not served", ex);
			}
		}
		return handler;
	}

	private void setFlag(ApiOperation operation, String flag) {
		int index = flag.indexOf('=');
		String key = index < 0 ? flag : flag.substring(0, index);
		// A bare flag counts as true: INTERNAL alone sets internalAPI. Boolean.valueOf gives false
		// for anything other than true, case ignored.
		String value = index < 0 ? "true" : flag.substring(index + 1);
		if (key.equals("MODULE")) {
			operation.setModule(value);
		} else if (key.equals("INTERNAL")) {
			operation.setInternalAPI(Boolean.valueOf(value));
		} else if (key.equals("SUPPORTED")) {
			operation.setSupported(Boolean.valueOf(value));
		} else if (key.equals("MSP_FLOW")) {
			operation.setMSPRequestFlow(value);
		} else if (key.equals("MSP_PRIORITY")) {
			operation.setMSPRequestPriority(Boolean.valueOf(value));
		} else if (key.equals("PERMISSION") || key.equals("RESTRICT")) {
			// PERMISSION=<product id>:<permission>
			String[] parts = value.split(":", 2);
			Map<Integer, Set<String>> map = key.equals("PERMISSION") ? operation.getPermissions() : operation.getAccessRestrictPermissions();
			// PERMISSION=3:read adds read to the set for product 3; repeating the flag for product
			// 3 adds to the same set. A non-numeric id or a missing colon throws, which stops
			// loadOperations.
			Integer productId = Integer.valueOf(parts[0]);
			Set<String> set = map.get(productId);
			if (set == null) {
				set = new HashSet<String>();
				map.put(productId, set);
			}
			set.add(parts[1]);
		} else if (key.equals("SCOPE")) {
			// SCOPE=<request parameter>:<scope handler>
			String[] parts = value.split(":", 2);
			// Without a colon the parameter maps to itself: SCOPE=deviceName gives deviceName to
			// deviceName.
			operation.getScopeParams().put(parts[0], parts.length > 1 ? parts[1] : parts[0]);
		} else {
			// Unknown keys such as PROBE_ONLY go to the properties that getBooleanProp reads.
			operation.setProp(key, value);
		}
	}
}
