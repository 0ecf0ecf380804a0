/*
 * Plain holder for one poll request: object and entity IDs and names, agent, poll time and a list
 * of property maps; toString serves logging.
 */
package com.calvodex.opmanager.vservers.vmware;

import java.util.List;
import java.util.Map;

public class VIPollInfo {
	/**
	 * IDs default to -1 and pollTime to 0 until set.
	 */
	public Long moID 								= -1L;
	public Long entityID							= -1L;
	public String entityName						= null;
	public String entityType						= null;
	public String moName							= null;
	public String agentName							= null;
	public String agentMOName						= null;
	public long pollTime							= 0;
	public List<java.util.Map> pollProps			= null;

	public String toString() {
		return "entityName : "+entityName+" : moID : "+moID+" : agentName : "+agentName+" : entityID : "+entityID+" : pollProps : "+pollProps;
	}

}
