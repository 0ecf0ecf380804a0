/*
 * Tracks the times of matching syslog messages per managed object ID and per rule, and reports
 * when a rule has seen its required count within its time interval. moidHash maps each moid to a
 * Vector of single-entry Hashtables, each from a rule ID to a list of time strings.
 * checkConsecutiveTime appends the new time, and once the list reaches the count,
 * checkForAlarmGeneration tests the window and writes the trimmed or emptied list back through
 * updateHash.
 */
package com.adventnet.me.opmanager.server.syslog;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

public class ConsecutiveTimeCheck
{
private static ConsecutiveTimeCheck handle = null;
	private HashMap moidHash = new HashMap();	
	public static synchronized ConsecutiveTimeCheck getInstance()
	{
		if(handle == null)
			handle = new ConsecutiveTimeCheck();
		return handle;
	}

	private ConsecutiveTimeCheck()
	{
	}

	// Records the message time per rule for the given moid and returns true once the rule's
	// consecutive count has been reached within its time interval
	public synchronized boolean checkConsecutiveTime( Properties props, SysLogObject ruleObj, Long moid)
	{
		Vector ruleVect = new Vector(); 
		ArrayList logtime = new ArrayList(ruleObj.getConsecutiveTime());
		Hashtable ruleVstime = new Hashtable();	
		if( moidHash.containsKey(moid) )
		{	
			// The vector is taken out of the map and put back at the end, or by updateHash, once
			// this rule's entry has been updated.
			ruleVect = (Vector)moidHash.remove(moid);
			int i = 0;boolean ruleidFlag = true;
			for(Enumeration e=ruleVect.elements();e.hasMoreElements();)
			{
				ruleVstime =(Hashtable)e.nextElement();
				if(!ruleVstime.containsKey(ruleObj.getRuleID()))
				{
					i++;
				}
				else
				{
					ruleidFlag = false;
					// The matched entry is dropped from the vector and re-added with the new time
					// appended, so it moves to the end.
					ruleVect.remove(i);
					logtime = (ArrayList)ruleVstime.remove(ruleObj.getRuleID());
					logtime.add(props.getProperty("Time"));
					if(logtime.size() == ruleObj.getConsecutiveTime())							
					{
						if(checkForAlarmGeneration(moid,logtime,Long.parseLong(props.getProperty("Time")),ruleObj,ruleVect))
						return true;
						else
						return false;
					}
					ruleVstime = new Hashtable();
					ruleVstime.put(ruleObj.getRuleID(),logtime);
					ruleVect.add(ruleVstime);
					break;
			}
		
		}
		if(ruleidFlag)
		{
			ruleVstime = new Hashtable();
			logtime = new ArrayList(ruleObj.getConsecutiveTime());
			logtime.add(props.getProperty("Time"));
			if(logtime.size() == ruleObj.getConsecutiveTime())							
			{
				return checkForAlarmGeneration(moid,logtime,Long.parseLong(props.getProperty("Time")),ruleObj,ruleVect);
			}												
			ruleVstime.put(ruleObj.getRuleID(),logtime);
			ruleVect.add(ruleVstime);																								
		}
		moidHash.put(moid,ruleVect);
		return false;	
	}
	else
	{
		logtime = new ArrayList(ruleObj.getConsecutiveTime());
		ruleVstime = new Hashtable();			
		ruleVect = new Vector();
		logtime.add(props.getProperty("Time"));
		if(logtime.size() == ruleObj.getConsecutiveTime())							
		{
			return checkForAlarmGeneration(moid,logtime,Long.parseLong(props.getProperty("Time")),ruleObj,ruleVect);
		}												
		ruleVstime.put(ruleObj.getRuleID(),logtime);
		ruleVect.add(ruleVstime);								
		moidHash.put(moid,ruleVect);																	
		}		
		return false;	
	}
	
	public boolean checkForAlarmGeneration( Long moid,ArrayList logtime,long time,SysLogObject ruleObj,Vector ruleVect )
	{
		int triggeralarm = 0;
		// Times are millisecond strings, and dividing by 1000 compares whole seconds against the
		// interval. Example: with count 3, interval 60 and times 10000, 20000, 100000, the window
		// is (40, 100]. The 10-second entry fails, is removed, [20000, 100000] is stored, and the
		// method returns false.
		time = time / 1000;
		long starttime = time-ruleObj.getTimeInterval();
		for(int i = 0;i< ruleObj.getConsecutiveTime();i++)
		{
			long checktime = Long.parseLong((String)logtime.get(i))/1000  ; 
			if(checktime <= time && checktime > starttime)
			{								
				triggeralarm++;																		
				if(triggeralarm == ruleObj.getConsecutiveTime() )
				{
					// On a hit the rule's list restarts empty, so the next alarm needs a fresh
					// full count.
					logtime = new ArrayList(ruleObj.getConsecutiveTime());
					updateHash(moid,logtime,ruleObj.getRuleID(),ruleVect);
					return true;
				}	
			}
			else
			{
				logtime.remove(i);
				updateHash(moid,logtime,ruleObj.getRuleID(),ruleVect);
				return false;
			}
		}
	return false;
	}

	private void updateHash(Long moid,ArrayList logtime,Long ruleid,Vector ruleVect)
	{
		Hashtable ruleVstime = new Hashtable();
		ruleVstime.put(ruleid,logtime);
		ruleVect.add(ruleVstime);
		moidHash.put(moid,ruleVect);
	}
}
