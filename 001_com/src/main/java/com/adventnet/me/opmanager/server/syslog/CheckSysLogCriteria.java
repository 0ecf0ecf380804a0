/*
 * Decides whether a syslog message, held as Properties with Facility, Severity and Message keys,
 * meets a rule's alarm criteria or its rearm criteria. Both checks test the facility first, then
 * severity membership, then a case-insensitive regex search on the message, and return false at
 * the first test that fails.
 */
package com.adventnet.me.opmanager.server.syslog;

import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CheckSysLogCriteria
{
	private static CheckSysLogCriteria handle = null; 
	 
	 /**
	  * Lazily creates one shared instance; synchronized so concurrent first calls get the same
	  * object.
	  */
	 public static synchronized CheckSysLogCriteria getInstance()
	 {
		 if(handle == null)
		 	handle = new CheckSysLogCriteria();
		 return handle;
	 }
	//The properties should have facility,severity and message.The SysLogRule Object should contain the facility,severity values and the match string.
	// The method returns true if the criteria matches and returns false when the criteria does not match
	public boolean criteriaMatched(Properties mesgProps,SysLogObject ruleObj )
	{
		// A facility ID of "0" accepts any facility; otherwise the two values must be equal
		// ignoring case.
		if( ruleObj.getFacilityID().equals("0") ||  checkString(mesgProps.getProperty("Facility"), ruleObj.getFacilityID()) )
		{
			if( ! ruleObj.getSeverityList().contains( mesgProps.getProperty("Severity") ) )
			{
				return false;
			}
			
			boolean flag = checkForMessageMatch( mesgProps.getProperty("Message"), ruleObj.getMatchString() );
			
			return flag;
		}
		
		return false;
	}

	public boolean isRearmCriteriaMatched( Properties mesgProps , SysLogObject ruleObj )
	{
		// A null rearm facility makes every message fail the rearm check.
		if(ruleObj.getRearmFacilityID() != null)
		{	
			if( ruleObj.getRearmFacilityID().equals("0") ||  checkString( mesgProps.getProperty("Facility"),ruleObj.getRearmFacilityID() ) )
			{
				if( ! ruleObj.getRearmSeverityList().contains( mesgProps.getProperty("Severity") ) )
				{
					return false;
				}
				
				if( !checkForMessageMatch(mesgProps.getProperty("Message"),ruleObj.getRearmMatchString()) )
					return false;
				else
					return true;
			}
		}	
		return false;
	}



	private boolean checkString( String val, String against )
	{
		// A null or empty value on either side counts as no match, even if both are empty.
		if( checkRuleValue(against) )
			return false;
		if( checkMessageValue(val) )
			return false;
		else
		{
			if( val.equalsIgnoreCase(against) )
				return true;
		}
		return false;
	}


	private boolean checkRuleValue( String against )
	{
		return ( against == null || against.equals("") ); 
	}

	private boolean checkMessageValue( String val )
	{
		return ( val == null || val.equals("") ); 
	}

	public boolean checkForMessageMatch( String message,String matchstring )
    {
		// find() looks for the pattern anywhere in the message, so "link down" matches "eth0 Link
		// Down now".
		Pattern pattern = Pattern.compile( matchstring,Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(message);
        return matcher.find();
    }
}
