/*
 * Helpers for splitting an alarm API call by probe. isAllowedAPIS checks the request URI against
 * two alarm endpoints. getParam reads alarmId for alarm URIs. getProbeID looks up each alarm's
 * entity and groups the entities by their probe. setParam returns a wrapper in which alarmId is
 * replaced by the grouped entity list.
 */
package com.me.opmanager.itomee;

import com.adventnet.me.opmanager.server.api.APIServletRequestWrapper;
import com.me.opmanager.server.cache.AlarmCache;
import com.me.opmanager.server.cache.AlarmCacheHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class EERequestUtil {
	
	/**
	 * Matched exactly against getRequestURI, which excludes the query string.
	 */
	private List<String> apiList = new ArrayList<>();

	public EERequestUtil() {
		apiList.add("/client/api/json/alarm/clearAlarm");
		apiList.add("/client/api/json/alarm/deleteAlarm");
	}
	
	public Boolean isAllowedAPIS(HttpServletRequest request) throws Exception {
		String uri = request.getRequestURI();
		
		return apiList.contains(uri);
	}

	public Map<String, String> getParam(HttpServletRequest request) throws Exception {
		String paramName ="";
		String switchParam = "";
		Map<String, String> map = new HashMap<>();
		String uri = request.getRequestURI();
		// Any URI containing "alarm" selects alarm mode; otherwise both map values are empty
		// strings.
		if(uri.contains("alarm")) {
			paramName = request.getParameter("alarmId");
			switchParam = "alarm";
		}
		map.put("switchParam", switchParam);
		map.put("paramName", paramName);
		return map;
	}

	/**
	 * Example: paramName "7,9", where both alarms are on probe 3 with entities e1 and e2, gives
	 * {"3": "e1,e2"}. With an unknown switchParam, every ID falls under the key "" with the value
	 * "".
	 */
	public Map<String, String> getProbeID(String paramName, String switchParam) throws Exception {
		String probeId = "";
		String value = "";
		Map<String, String> probeIdWithParams = new HashMap<>();
		
		for(String param: paramName.split(",")) {
			
			switch (switchParam) {
			case "alarm":
				value = AlarmCacheHandler.getInstance().getEntityById(param);
				AlarmCache enCache = AlarmCacheHandler.getInstance().getAlarmCache(value);
				probeId = Long.toString(enCache.getProbeID()) ;
				break;

			default:
				break;
			}
			
			if(probeIdWithParams.containsKey(probeId)) {
				probeIdWithParams.put(probeId, probeIdWithParams.get(probeId)+","+value);
			}else {
				probeIdWithParams.put(probeId, value);
			}
		}
		
		return probeIdWithParams;
	}

	public APIServletRequestWrapper setParam(HttpServletRequest request, String probeId, String allValues, String switchParam) throws Exception {
		APIServletRequestWrapper wrapper = new APIServletRequestWrapper(request);
		switch (switchParam) {
		case "alarm":
			wrapper.removeParameter("alarmId");
			wrapper.setParameter("entity", allValues);
			break;

		default:
			break;
		}
		return wrapper;
	}
}
