package com.adventnet.me.opmanager.server.syslog;

import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.nms.util.NmsLogMgr;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;

/**
 * Matches a syslog message of a monitored device against the syslog rules, most severe first. A message that
 * meets a rule's criteria its consecutive number of times within the rule's interval raises the rule's alarm on
 * the device (alarm code SYSLOG-ALARM-DOWN_ruleid, its type the rule name); a message that meets the rule's rearm
 * criteria clears that alarm (SYSLOG-ALARM-UP_ruleid) when it is raised.
 */
public class SysLogParser
{
	private static final int CLEAR_SEVERITY = 5;
	private static SysLogParser parser = null;

	public static synchronized SysLogParser getInstance()
	{
		if (parser == null) {
			parser = new SysLogParser();
		}
		return parser;
	}

	private SysLogParser()
	{
	}

	public void matchMessage(Properties mesgProp, Properties moProps)
	{
		String name = moProps.getProperty("name");
		String displayName = moProps.getProperty("displayName", name);
		Long moid = Long.valueOf(String.valueOf(moProps.get("moid")));
		ArrayList rules = SysLogDBUtil.getInstance().getRulesInArray();
		for (Iterator itr = new ArrayList(rules).iterator(); itr.hasNext();) {
			SysLogObject rule = (SysLogObject) itr.next();
			String entity = name + "_" + rule.getRuleID();
			try {
				if (CheckSysLogCriteria.getInstance().criteriaMatched(mesgProp, rule)) {
					if (ConsecutiveTimeCheck.getInstance().checkConsecutiveTime(mesgProp, rule, moid)) {
						String text = rule.getAlarmMessage() == null || rule.getAlarmMessage().trim().length() == 0 ? mesgProp.getProperty("Message") : rule.getAlarmMessage();
						NmsLogMgr.OPMMISC.log("SysLogParser: rule " + rule.getRuleName() + " raises an alarm on " + name, 4);
						OpManagerServerUtil.generateEvent(name, rule.getAlertSeverity(), entity, moProps.getProperty("type"), text, "SYSLOG-ALARM-DOWN_" + rule.getRuleID(), displayName, rule.getRuleName());
					}
				} else if (CheckSysLogCriteria.getInstance().isRearmCriteriaMatched(mesgProp, rule) && SysLogDBUtil.getInstance().CheckAlertTable(entity)) {
					NmsLogMgr.OPMMISC.log("SysLogParser: rule " + rule.getRuleName() + " clears the alarm on " + name, 4);
					OpManagerServerUtil.generateEvent(name, CLEAR_SEVERITY, entity, moProps.getProperty("type"), mesgProp.getProperty("Message"), "SYSLOG-ALARM-UP_" + rule.getRuleID(), displayName, rule.getRuleName());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
