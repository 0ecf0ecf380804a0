/*
 * Calls three repair methods of the ProblemHandler singleton directly, each with a ProblemObject
 * named after the method, against rows seeded once before all tests. The seeded rows include a
 * one-time window dated in the past next to one dated in the future. They also include a device in
 * MaintenanceStart that no maintenance task lists, and a weekly schedule whose TaskInput run sits
 * at the epoch. Each test asserts only on the rows for its own case.
 */
package com.adventnet.me.opmanager.server.sm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Timestamp;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import testsupport.TestServer;

/**
 * J31: the problem handler the start makes (conf/registrations.conf `call ... getInstance`), its repairs run once
 * on rows the test made: one-time downtime windows whose end has passed, stale maintenance periods, repeating
 * schedules whose next run was never set.
 */
class ProblemHandlerTest
{
    static ProblemHandler handler;

    @BeforeAll
    static void rows() throws Exception
    {
        TestServer.start();
        handler = ProblemHandler.getInstance();
        sql("INSERT INTO ManagedObject (MOID, NAME, STATE) VALUES (1550101, 'upkeep2-ph-past', 5), (1550102, 'upkeep2-ph-future', 5), (1550103, 'upkeep2-ph-stale', 1)");
        sql("INSERT INTO OpManagerObject (NAME) VALUES ('upkeep2-ph-past'), ('upkeep2-ph-future'), ('upkeep2-ph-stale')");
        // Times of day are minutes from midnight: 90 is 01:30, and 120 gives the hour 2 asserted
        // for the weekly run.
        sql("INSERT INTO CalendarSchedule (CS_SCHEDULEID, CS_REPEAT_FREQUENCY, CS_TIME_OF_DAY, CS_DATE_OF_MONTH, CS_MONTH_OF_YEAR, CS_YEAR_OF_DECADE) VALUES (1550101, 'OnceOnly', 90, 1, 0, 2020), (1550102, 'OnceOnly', 90, 1, 0, 2099), (1550103, 'Weekly', 120, -1, -1, -1)");
        // The weekly slot's day, which the repaired run must land on as MONDAY.
        sql("UPDATE CalendarSchedule SET CS_DAY_OF_WEEK=2 WHERE CS_SCHEDULEID=1550103");
        // Only the manage schedules, the window ends, have CalendarSchedule rows; the unmanage ids
        // have none.
        sql("INSERT INTO MaintenanceTask (MS_INSTANCEID, MS_NAME, MS_MANAGE_SCHEDULEID, MS_UNMANAGE_SCHEDULEID) VALUES (1550101, 'upkeep2 past', 1550101, 1550111), (1550102, 'upkeep2 future', 1550102, 1550112)");
        sql("INSERT INTO ElementsOnMaintenance (TASKID, ELEMENTID) VALUES (1550101, 1550101), (1550102, 1550102)");
        // Device 1550103 has a MaintenanceStart row but no ElementsOnMaintenance row, which makes
        // its period stale.
        sql("INSERT INTO MaintenanceStart (ELEMENTID, STARTTIME) VALUES (1550101, 1), (1550102, 1), (1550103, 1)");
        // A run time at the epoch is the unset next run that the repair has to replace.
        sql("INSERT INTO TaskInput (TI_INSTANCEID, TI_SCHEDULEID, TI_SCHEDULETIME, TI_ADMIN_STATUS) VALUES (1550103, 1550103, '1970-01-01 00:00:00', 0)");
    }

    static void sql(String sql) throws Exception
    {
        try (Connection c = TestServer.db()) {
            c.createStatement().executeUpdate(sql);
        }
    }

    static String one(String sql) throws Exception
    {
        try (Connection c = TestServer.db(); ResultSet rs = c.createStatement().executeQuery(sql)) {
            return rs.next() ? rs.getString(1) : null;
        }
    }

    @Test
    void endedOneTimeWindowIsStopped() throws Exception
    {
        // ProblemObject is an inner class, so it is created through the handler instance.
        handler.handleDownTimeSchedule(handler.new ProblemObject("handleDownTimeSchedule"));
        // The past window's device returns to state 1 and leaves ElementsOnMaintenance.
        assertEquals("1", one("SELECT STATE FROM ManagedObject WHERE MOID=1550101"));
        assertEquals("0", one("SELECT count(*) FROM ElementsOnMaintenance WHERE ELEMENTID=1550101"));
        // a window that ends in the future stays
        assertEquals("5", one("SELECT STATE FROM ManagedObject WHERE MOID=1550102"));
        assertEquals("1", one("SELECT count(*) FROM ElementsOnMaintenance WHERE ELEMENTID=1550102"));
    }

    @Test
    void staleMaintenancePeriodIsEnded() throws Exception
    {
        handler.handleStartTableStrayEntries(handler.new ProblemObject("handleStartTableStrayEntries"));
        assertEquals("0", one("SELECT count(*) FROM MaintenanceStart WHERE ELEMENTID=1550103"));
        // The future window's device keeps its row because its task still lists it.
        assertEquals("1", one("SELECT count(*) FROM MaintenanceStart WHERE ELEMENTID=1550102"));
    }

    @Test
    void unsetRepeatingScheduleGetsItsNextRun() throws Exception
    {
        handler.handleDailyWeeklyDowntimeSchedule(handler.new ProblemObject("handleDailyWeeklyDowntimeSchedule"));
        Timestamp next = Timestamp.valueOf(one("SELECT TI_SCHEDULETIME FROM TaskInput WHERE TI_INSTANCEID=1550103"));
        // The new run must lie after now and at most seven days ahead, the next occurrence of the
        // weekly slot.
        assertTrue(next.getTime() > System.currentTimeMillis() && next.getTime() <= System.currentTimeMillis() + 7 * 24 * 3600 * 1000L);
        assertEquals(java.time.DayOfWeek.MONDAY, next.toLocalDateTime().getDayOfWeek());
        assertEquals(2, next.toLocalDateTime().getHour());
    }
}
