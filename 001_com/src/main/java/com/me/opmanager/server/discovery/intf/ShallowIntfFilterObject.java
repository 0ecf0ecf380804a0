/*
 * Filters SNMP interfaces during discovery against a list of property rules. The constructor turns
 * each Properties entry (key, value, operator) into a FilterProperty. doFilter then tests every
 * rule against one interface through matchProps, which reads the named interface attribute as text
 * and hands it to matchPropsWithOper for the operator test. Rule results are combined with the
 * logic form given at construction, "or" by default. An interface that fails is logged before
 * false is returned.
 */
package com.me.opmanager.server.discovery.intf;

import com.adventnet.me.opmanager.server.discovery.InterfaceDiscoveryUtil;
import com.adventnet.nms.netwatch.DiscoveryAPI;
import com.adventnet.nms.topodb.SnmpInterface;
import com.calvodex.opmanager.server.re.rules.Operator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class ShallowIntfFilterObject extends IntfFilterObject {
	/**
	 * Holds the rules in the order they were supplied; only setParams fills it.
	 */
	List<FilterProperty> filterProps=new ArrayList<>();
	String intfLogicForm="or";

	public ShallowIntfFilterObject(List propertyList) {
		setParams(propertyList);
	}
	
	public ShallowIntfFilterObject(List propertyList, String intfLogicForm) {
		this.intfLogicForm=intfLogicForm;
		setParams(propertyList);
	}
	
	/**
	 * Null or empty entries are skipped. Any other entry must carry a String "key", or the
	 * toUpperCase call throws NullPointerException. Keys are upper-cased so they meet the case
	 * labels in matchProps, e.g. "ifDescr" becomes "IFDESCR".
	 */
	private void setParams(List propertyList) {
		Iterator itr=propertyList.iterator();
		while(itr.hasNext()){
			Properties  prop=(Properties) itr.next();
			if(prop==null || prop.isEmpty()){
				continue;
			}
			if(filterProps==null){
				filterProps=new ArrayList<>();
			}
			String key=((String)prop.get("key")).toUpperCase();
			String value=(String)prop.get("value");
			Operator operator=(Operator)prop.get("operator");
			filterProps.add(new FilterProperty(key,value,operator));
		}
	}
	
	@Override
	boolean doFilter(SnmpInterface intf) {
		if(filterProps.size()<0){
			return false;
		}
		// Starts true. With "and", one non-matching rule turns the result false for good, and a
		// logic form other than "and" or "or" leaves it true. Example with "and" and rule results
		// true, false, true: true, then false, then false, so the interface is logged and
		// rejected.
		boolean finalBoolVal=true;
		for(FilterProperty filterPrp : filterProps){
			// A rule whose value was null or "$SelectAll$" counts as a match without looking at
			// the interface.
			boolean match=false;
			//Select All is False, only then filter the device.
			match=(filterPrp.selectAll)?true: matchProps(intf, filterPrp);
			if(intfLogicForm.equalsIgnoreCase("and")){ //if And , Strict logic(!match can come)
				finalBoolVal=finalBoolVal && match;
			}else if(intfLogicForm.equalsIgnoreCase("or")){ //if OR -> Once match is true, preserve it. 
				finalBoolVal=finalBoolVal || match;
			}
		}
		if(!finalBoolVal){
			DiscoveryAPI.println("Intf DiscoveryFilter failed - Intf DISPLAYNAME :: "+intf.getDisplayName()+" TYPE :: "+intf.getPhysMedia()+"NAME:: "+intf.getIfName());
			return finalBoolVal; //return if failed
		}
		return true; //default if pass or filter is empty
	}
	
	/**
	 * Returns true, meaning no restriction, when the interface is null, the rule has no values or
	 * operators, or it has no operator. An unrecognised property name also leaves true. Each known
	 * name reads one interface attribute as a string and tests it against the list stored under
	 * the rule's operator in operatorList.
	 */
	boolean matchProps(SnmpInterface intf, FilterProperty filterPrp){
		boolean toRet=true;
		if(intf==null || filterPrp.valuesList.isEmpty() || filterPrp.operatorList.isEmpty() ||filterPrp.op==null){
			return true;
		}
		switch(filterPrp.propName){
			case "TYPE" :
				// physMedia goes through its string form to a long, which is the key into
				// InterfaceDiscoveryUtil.intfTypeMap, so the comparison uses the mapped text, not
				// the raw number.
				long index=Long.parseLong(String.valueOf(intf.getPhysMedia()));
				String value=(String) InterfaceDiscoveryUtil.intfTypeMap.get(index);
				toRet = matchPropsWithOper(value,(List)filterPrp.operatorList.get(filterPrp.op),filterPrp.op);
				break;
			case "ADMINSTATUS" :
				toRet = matchPropsWithOper(String.valueOf(intf.getIfAdminStatus()),(List)filterPrp.operatorList.get(filterPrp.op),filterPrp.op);
				break;
			case "OPERSTATUS" :
				toRet = matchPropsWithOper(String.valueOf(intf.getIfOperStatus()),(List)filterPrp.operatorList.get(filterPrp.op),filterPrp.op);
				break;
			case "NAME" :
				toRet = matchPropsWithOper(intf.getIfName(),(List)filterPrp.operatorList.get(filterPrp.op),filterPrp.op);
				break;
			case "IFDESCR" :
				toRet = matchPropsWithOper(intf.getIfDescr(),(List)filterPrp.operatorList.get(filterPrp.op),filterPrp.op);
				break;
			case "IFSPEED" :
				toRet = matchPropsWithOper(String.valueOf(intf.getIfSpeed()),(List)filterPrp.operatorList.get(filterPrp.op),filterPrp.op);
				break;
			case "IFINDEX" :
				toRet = matchPropsWithOper(String.valueOf(intf.getIfIndex()),(List)filterPrp.operatorList.get(filterPrp.op),filterPrp.op);
				break;
			case "IPADDRESS" :
				toRet = matchPropsWithOper(String.valueOf(intf.getIpAddress()),(List)filterPrp.operatorList.get(filterPrp.op),filterPrp.op);
				break;
		}
		return toRet;
	}
	
	/**
	 * The text operators compare without regard to case, while EQ and NEQ are case-sensitive. GT,
	 * LT, GE and LE parse both sides as long and throw NumberFormatException on non-numeric text.
	 * Each looping operator turns true as soon as one list entry satisfies it, and an operator
	 * with no case returns false. EQUALS through SUFFIX need a non-null value.
	 */
	public boolean matchPropsWithOper(String value,List valuesList,Operator op){
		boolean toRet=false;
		switch(op){
			case EQUALS :
				// Tests against the list's printed form, so any substring of it matches: list
				// [eth1] prints as "[eth1]", and value "eth" or even "h1" returns true.
				toRet=valuesList.toString().toLowerCase().contains(value.toLowerCase());
				break;
			case NOTEQUALS :
				toRet=!valuesList.toString().toLowerCase().contains(value.toLowerCase());
				break;
			case CONTAINS :
				for(Iterator itr=valuesList.iterator();itr.hasNext(); ){
					String val=(String)itr.next();
					if(value.toLowerCase().contains(val.toLowerCase())){
						toRet=true;
						break;
					}
				}
				break;
			case NOTCONTAINS :
				for(Iterator itr=valuesList.iterator();itr.hasNext(); ){
					String val=(String)itr.next();
					// True when at least one entry is absent from value: with entries [a, b] and
					// value "a-x", "b" is absent, so the result is true.
					if(!value.toLowerCase().contains(val.toLowerCase())){
						toRet=true;
						break;
					}
				}
				break;
			case PREFIX :
				for(Iterator itr=valuesList.iterator();itr.hasNext(); ){
					String val=(String)itr.next();
					if(value.toLowerCase().startsWith(val.toLowerCase())){
						toRet=true;
						break;
					}
				}
				break;
			case SUFFIX :
				for(Iterator itr=valuesList.iterator();itr.hasNext(); ){
					String val=(String)itr.next();
					if(value.toLowerCase().endsWith(val.toLowerCase())){
						toRet=true;
						break;
					}
				}
				break;
			case EQ :
				toRet=valuesList.contains(String.valueOf(value));
				break;
			case NEQ :
				toRet=!valuesList.contains(String.valueOf(value));
				break;
			case GT : 
				for(Iterator itr=valuesList.iterator();itr.hasNext();){
					String val = (String)itr.next();
					if(Long.parseLong(String.valueOf(value))>Long.parseLong(String.valueOf(val))){
						toRet=true;
						break;
					}
				}
				break;
			case LT : 
				for(Iterator itr=valuesList.iterator();itr.hasNext();){
					String val = (String)itr.next();
					if(Long.parseLong(String.valueOf(value))<Long.parseLong(String.valueOf(val))){
						toRet=true;
						break;
					}	
				}
				break;
			case GE :  
				for(Iterator itr=valuesList.iterator();itr.hasNext();){
					String val = (String)itr.next();
					if(Long.parseLong(String.valueOf(value))>=Long.parseLong(String.valueOf(val))){
						toRet=true;
						break;
					}
				}
				break;
			case LE :
				for(Iterator itr=valuesList.iterator();itr.hasNext();){
					String val = (String)itr.next();
					if(Long.parseLong(String.valueOf(value))<=Long.parseLong(String.valueOf(val))){
						toRet=true;
						break;
					}
				}
				break;
		}
		return toRet;
	}
	
	enum IntfFilterNames{
		NAME,
		TYPE,
		ADMINSTATUS,
		OPERSTATUS,
		IFDESCR,
		IFSPEED,
		IFINDEX,
		IPADDRESS
	}
	
	/**
	 * One parsed rule: property name, operator, select-all flag and the split values.
	 */
	class FilterProperty{
		final String propName; 
		final boolean selectAll;
		final Operator op; 
		/**
		 * Both collections stay null unless selectAll is false and the value is non-empty.
		 */
		List valuesList;
		Map operatorList;
		
		FilterProperty(String propName, String propVal, Operator op){
			this.propName =propName; 
			this.op=op;
			this.selectAll=(propVal==null || propVal.equals("$SelectAll$"))? true : false;
			if(!selectAll){
				setVaules(propVal);
				setOperatorValues(propVal,op);		
			}
		}
		
		
		
		private void setVaules(String propVal){
			if(propVal==null || propVal.isEmpty()){
				return;
			}
			// Splits on commas and trims each piece, e.g. "eth0, eth1 " gives [eth0, eth1].
			String[] values=propVal.split(",");
			valuesList=new ArrayList(values.length);
			for(String val:values){
				try{
						valuesList.add(String.valueOf(val.trim()));
				}catch(Exception x){
					x.printStackTrace();
				}
			}
		}
		
		private void setOperatorValues(String propVal,Operator op){
			if(propVal==null || propVal.isEmpty()){
				return;
			}
			// Every piece is put under the same operator key, so each put replaces the previous
			// one: for "eth0, eth1" the map ends as {op=[eth1]}, and matchProps reads only that
			// list.
			String[] values=propVal.split(",");
			operatorList=new HashMap();
			for(String val:values){
				try{
					List tempList=new ArrayList();
					tempList.add(val.trim());
					operatorList.put(op,tempList);
				}catch(Exception x){
					x.printStackTrace();
				}
			}
		}
	}
	
}
