/*
 * Recent-alarm widget limited to alarms that are still unacknowledged, using the all-alarms edit
 * page.
 */
package com.adventnet.me.opmanager.server.widgets;

import com.adventnet.me.opmanager.server.report.ReportUtil;

public class UnAcknowledgedAlarms extends RecentAlarmWidget
{
	
	public UnAcknowledgedAlarms() 
	{
		super();
		super.all = true;
		super.editPage="editAllAlarms";
	}
	
	
	protected String getCriteria(WidgetParams params)
	{
		 
		StringBuffer criteriaBuf = new StringBuffer();
		// The filter is the widget's time window on MODTIME, plus WHO and SEVERITY conditions on
		// the AL alias.
		criteriaBuf.append(" WHERE ").append(ReportUtil.getTimeBlock(params,"MODTIME"));
		criteriaBuf.append(" AND AL.WHO='Unacknowledge'"+" AND  AL.SEVERITY !=5");
		return criteriaBuf.toString();
	}
}
