/*
 * Holds one report module's definition: its base query and table, its components and filters keyed
 * by integer id, the default condition, and the parent-component sequences. Its only behavior is
 * toString, which prints the base query, display name and id.
 */
package com.calvodex.opmanager.server.advancedreports;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Module{
	public Integer id;
	public String baseQuery;
	public Map<Integer, Component> componentData=new HashMap<Integer, Component>();
	public String displayName;
	public String basetable;
	public List baseColumns=new ArrayList();
	public Map<Integer, Filters> filtersData=new HashMap<Integer, Filters>();
	public String defaultConditionColumn;
	public String defaultConditionValue;
	public String defaultConditionSQL;
	public Map parentComponentSequence=new HashMap();
	public Map parentComponentSequenceKey=new HashMap();
	public String moNameColumn;
	
	public String toString(){
		return "baseQuery : "+baseQuery +"\n displayName : "+displayName+"\n Id : "+id; 
	}
	
}
