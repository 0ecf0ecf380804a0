/*
 * Builds the SQL subquery for one report component and stores it in finalQuery. The JSON filters
 * for this component's id become entries in the shared filtersMap: each filterId maps to its
 * filter query, and the nested "values" and "types" maps hold its value and numeric flag. Plain
 * (non-function) filter columns also become OR-joined predicates. The select list replaces "(?)"
 * in the query template, and the result is wrapped in parentheses and aliased as sourceTable. The
 * call changes the caller's selectedColumns and filters.
 */
package com.calvodex.opmanager.server.advancedreports;

import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.server.reports.ReportParams;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class Component {
	public String query;
	public String parentComponentName;
	public String parentComponentKey;
	public boolean internalFunction;
	public String join;
	public String referredName="";
	public Map<String,InventoryProperties> inventoryData=new HashMap<String,InventoryProperties>();
	public String componentType;
	public String sourceTable;
	public String componentTypeTranslationKey;
	public String condition;
	public StringBuffer finalQuery;
	public String referenceName = "";
	public Integer id=-1;
	public boolean onlyCentral = false;
	public boolean isCustomPatch=false;
	public boolean emptyColData=false;
	/**
	 * With no selected columns or no template, finalQuery is just sourceTable. When none of the
	 * selected columns is in inventoryData, emptyColData is set and finalQuery is left as it was.
	 */
	protected void fillFinalQuery(Set selectedColumns, JSONObject filters,
			Map filtersMap, String moduleId, ReportParams params) throws Exception{
		StringBuffer columns=new StringBuffer(" ");
		StringBuffer filterData=new StringBuffer("");
		if(selectedColumns==null || selectedColumns.isEmpty() || query==null){
			finalQuery=new StringBuffer(sourceTable);
		}
		else{
			String id=(this.id).toString();
			if(filters!=null && filters.has(id)){
				JSONArray filterArray=(JSONArray) filters.get(id);
				int size=filterArray.length();
				AdvancedReportsUtil advancedReportsUtil=new AdvancedReportsUtil();
				for(int j=0;j<size;j++){
					JSONObject filterObject=(JSONObject) filterArray.get(j);
					String filterId=filterObject.get("filterId").toString();
					// filtersMap keeps a filter query string for each filterId, next to the nested
					// "values" and "types" maps filled below.
					filtersMap.put(filterId, advancedReportsUtil.getFilterQuery(this,filterObject).toString());
					
					String columnName=(String) filterObject.get("columnName").toString();
					InventoryProperties inventoryProperties = inventoryData.get(columnName);
					String value=filterObject.get("value").toString();
					if(inventoryProperties.isCustomFunction){
						value = advancedReportsUtil.convertToColumnValueFromCusFn(inventoryProperties.functionName,value);
					}
					if(filterObject.get("operator").toString().contains("contains")){
						value = advancedReportsUtil.addModifiedColumnNameIntoFiltersForLike(value);
					}
					boolean isNumeric = false;
					if(inventoryProperties.columnType.equals("NUMERIC")){
						isNumeric =true;
					}
					// The first filter seen through this filtersMap creates the nested maps. Later
					// filters, including those of other components that share the map, add to the
					// same maps.
					if(filtersMap.containsKey("values")){
						((Map)filtersMap.get("values")).put(filterId, value);
						((Map)filtersMap.get("types")).put(filterId, isNumeric);
					}
					else
					{
						Map valuesMap=new HashMap();
						valuesMap.put(filterId, value);
						filtersMap.put("values", valuesMap);
						Map typeMap=new HashMap();
						typeMap.put(filterId, isNumeric);
						filtersMap.put("types", typeMap);
					}
					// Adding the filtered column makes it part of the select list even when the
					// user did not pick it.
					selectedColumns.add(columnName);
					// Function columns get no predicate here. Each plain-column predicate ends
					// with " OR ", which is trimmed later.
					if(!inventoryProperties.isFunction){
						filterData.append(columnName);
						String operator=filterObject.get("operator").toString().toLowerCase();
						// single quotes are doubled so the value stays inside its SQL literal
						String escapedValue=String.valueOf(filterObject.get("value")).replace("'", "''");
						if(operator.equals("contains")){
							filterData.append(" LIKE ");
							filterData.append(" \'%");
							filterData.append(escapedValue);
							filterData.append("%\' ");
						} 
						else if(operator.equals("notcontains")){
							filterData.append(" NOT LIKE ");
							filterData.append(" \'%");
							filterData.append(escapedValue);
							filterData.append("%\' ");
						}
						else
						{
							// Any other operator is used as given. For example "=" on status with
							// value up gives "status= 'up'  OR ".
							filterData.append(operator);
							filterData.append(" \'");
							filterData.append(escapedValue);
							filterData.append("\' ");
						}
						filterData.append(" OR ");
					}
				}
				// The entry is removed so that another call with the same filters object does not
				// apply these filters again.
				filters.remove(id);
			}

			// Only columns found in inventoryData are emitted. A function column becomes "fn (
			// table.col ) as  \"display name\"".
			Iterator i=selectedColumns.iterator();
			while(i.hasNext()){
				Object column= i.next();
				if(inventoryData.containsKey(column)){
					InventoryProperties inventoryprops=inventoryData.get(column.toString());
					if(inventoryprops.isFunction){
						columns.append(inventoryprops.functionName);
						columns.append(" ( ");
						columns.append(inventoryprops.tableName);
						columns.append(".");
						columns.append(column);
						columns.append(" ) ");
						columns.append("as ");
						columns.append(" \"");
						columns.append(inventoryprops.displayName);
						columns.append("\"");
					}
					else{
					columns.append(column);
					}
					
					columns.append(", ");
				}
			}
			// columns still holding only its initial space means no known column was appended.
			if(columns.toString().equals(" ")){
				emptyColData = true;
				return;
			}
			int length=columns.length();
			// Removes the trailing ", " left by the last column.
			columns.replace(length-2,length,"");

			// Example: template "SELECT (?) FROM t" with columns a and b gives "SELECT  a, b FROM
			// t".
			finalQuery=new StringBuffer(query.replace("(?)",columns.toString()));

			if(!filterData.toString().equals("")){
				if(internalFunction){
					// The last three characters "OR " of the final " OR " are replaced by a space.
					// With internalFunction the predicates are joined to the template's own
					// condition by OR; otherwise they start a WHERE clause.
					finalQuery.append(" OR " + filterData.replace(filterData.length()-3, filterData.length()," "));
				}
				else{
					finalQuery.append(" WHERE " + filterData.replace(filterData.length()-3, filterData.length()," "));
				}
			}
			finalQuery.insert(0," ( ");
			
			// For module "5" only components 1001 and 1009 get the STARTTIME time block. For 1001
			// it is appended; for 1009 it is inserted before the first " GROUP BY".
			if(moduleId.equals("5")){
				String timeBlock = ReportUtil.getTimeBlock(params, "STARTTIME");
				if(this.id == 1001){
					finalQuery.append(" WHERE ( ");
					finalQuery.append(timeBlock);
					finalQuery.append(" ) ");
				}
				else if(this.id == 1009){
					int i1 = finalQuery.indexOf(" GROUP BY");
					
					StringBuffer toAppend = new StringBuffer(" WHERE ( ");
					toAppend.append(timeBlock);
					toAppend.append(" ) ");
					finalQuery.insert(i1, toAppend);
				}
			}

			// The alias lets the subquery stand in for sourceTable in the enclosing query.
			finalQuery.append(" ) as  ");
			finalQuery.append(sourceTable);
		}
	}
}
