package com.adventnet.me.opmanager.server.ScheduleReports;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Properties;

import org.junit.jupiter.api.Test;

/** The next run time of a schedule by its frequency. */
class ScheduleReportsTest
{
    private static long next(long from, String... props)
    {
        Properties schProps = new Properties();
        for (int i = 0; i + 1 < props.length; i += 2) {
            schProps.setProperty(props[i], props[i + 1]);
        }
        return ScheduleReports.getNextTime(schProps, from);
    }

    @Test
    void weeklyAndMonthlySchedulesRunOnTheChosenDays()
    {
        long monday = new GregorianCalendar(2026, Calendar.MARCH, 2, 10, 0).getTimeInMillis();
        // Monday 10:00: the Monday 09:00 run has passed, so the next is Wednesday 09:00
        assertEquals(new GregorianCalendar(2026, Calendar.MARCH, 4, 9, 0).getTimeInMillis(),
                next(monday, "scheduleFrequency", "Weekly", "hours", "9", "minutes", "0", "dayOfTheWeek", "Monday,Wednesday"));
        // the 5th of the chosen months only: 5 May
        assertEquals(new GregorianCalendar(2026, Calendar.MAY, 5, 8, 30).getTimeInMillis(),
                next(monday, "scheduleFrequency", "Monthly", "hours", "8", "minutes", "30", "dayOfTheMonth", "5", "monthOfTheYear", "May,November"));
        // a daily schedule whose hour is still to come runs today
        assertEquals(new GregorianCalendar(2026, Calendar.MARCH, 2, 18, 15).getTimeInMillis(),
                next(monday, "scheduleFrequency", "Daily", "hours", "18", "minutes", "15"));
    }
}
