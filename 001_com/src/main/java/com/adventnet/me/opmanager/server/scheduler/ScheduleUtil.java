package com.adventnet.me.opmanager.server.scheduler;

import com.adventnet.me.opmanager.server.scheduler.persistence.DataObject;
import com.adventnet.me.opmanager.server.scheduler.persistence.Row;

import java.util.Calendar;
import java.util.List;

/**
 * Run times of the calendar schedules. A CalendarSchedule row gives CS_REPEAT_FREQUENCY (Once...,
 * Daily, Weekly, Monthly), CS_TIME_OF_DAY in minutes past midnight, and for the longer periods
 * CS_DAY_OF_WEEK (Calendar's 1 = Sunday ... 7), CS_DATE_OF_MONTH, CS_MONTH_OF_YEAR (zero-based)
 * and CS_YEAR_OF_DECADE (the year as stored).
 */
public class ScheduleUtil
{
	/**
	 * The next run time (ms) of the schedule after the last run (-1: none); from now on when
	 * fromNow is true. A schedule that runs once gives its one time, or -1 once it has run.
	 */
	public static Long calculateNextScheduleTime(DataObject scheduleDO, Long lastRunTime, boolean fromNow) throws Exception
	{
		List rows = scheduleDO.getRows("CalendarSchedule");
		if (rows.isEmpty())
		{
			throw new Exception("No calendar schedule found");
		}
		Row cs = (Row) rows.get(0);
		String frequency = cs.getString("CS_REPEAT_FREQUENCY");
		long after = lastRunTime == null ? -1 : lastRunTime.longValue();
		if (fromNow)
		{
			after = Math.max(after, System.currentTimeMillis());
		}
		int minutes = intValue(cs, "CS_TIME_OF_DAY");
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(after < 0 ? System.currentTimeMillis() : after);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, minutes);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		if (frequency == null || frequency.startsWith("Once"))
		{
			cal.set(intValue(cs, "CS_YEAR_OF_DECADE"), intValue(cs, "CS_MONTH_OF_YEAR"), intValue(cs, "CS_DATE_OF_MONTH"), 0, 0, 0);
			cal.set(Calendar.MINUTE, minutes);
			return (lastRunTime != null && lastRunTime.longValue() >= cal.getTimeInMillis()) ? Long.valueOf(-1) : Long.valueOf(cal.getTimeInMillis());
		}
		int field = frequency.startsWith("Daily") ? Calendar.DAY_OF_MONTH : frequency.startsWith("Weekly") ? Calendar.WEEK_OF_YEAR : Calendar.MONTH;
		if (field == Calendar.WEEK_OF_YEAR)
		{
			cal.set(Calendar.DAY_OF_WEEK, intValue(cs, "CS_DAY_OF_WEEK"));
		}
		else if (field == Calendar.MONTH)
		{
			cal.set(Calendar.DAY_OF_MONTH, intValue(cs, "CS_DATE_OF_MONTH"));
		}
		while (cal.getTimeInMillis() <= after)
		{
			cal.add(field, 1);
		}
		return Long.valueOf(cal.getTimeInMillis());
	}

	private static int intValue(Row row, String column)
	{
		Object value = row.get(column);
		return value == null ? 0 : ((Number) value).intValue();
	}
}
