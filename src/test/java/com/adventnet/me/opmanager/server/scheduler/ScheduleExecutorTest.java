/*
 * Drives the running schedule executor through one downtime window by inserting due TaskInput rows
 * and waiting for them to finish. Setup puts two devices in a maintenance task; one of them
 * depends on a third device whose state is 2. A daily schedule at minute 60 starts the window and
 * a one-time schedule ends it. Each run is awaited through TI_EXECUTION_FINISH_TIME, so the start
 * run is checked before the end run is queued. Device states and maintenance tables are read
 * between the two runs.
 */
package com.adventnet.me.opmanager.server.scheduler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import testsupport.TestServer;

/**
 * J31: a downtime schedule run by the schedule executor the start runs (conf/registrations.conf `thread`): its
 * daily start puts the window's devices in maintenance and moves the run to the next day; its one-time end brings
 * them back, a device whose parent is down (outside the window) as dependent unavailable.
 */
class ScheduleExecutorTest
{
    @BeforeAll
    static void window() throws Exception
    {
        TestServer.start();
        sql("INSERT INTO ManagedObject (MOID, NAME, STATE) VALUES (1550001, 'upkeep2-mnt-a', 1), (1550002, 'upkeep2-mnt-b', 1), (1550003, 'upkeep2-mnt-parent', 2)");
        sql("INSERT INTO OpManagerObject (NAME, DEPENDENT) VALUES ('upkeep2-mnt-a', ''), ('upkeep2-mnt-b', 'upkeep2-mnt-parent'), ('upkeep2-mnt-parent', '')");
        // CS_TIME_OF_DAY counts minutes from midnight, so 60 is the 01:00 checked for the next
        // daily run.
        sql("INSERT INTO CalendarSchedule (CS_SCHEDULEID, CS_REPEAT_FREQUENCY, CS_TIME_OF_DAY) VALUES (1550001, 'Daily', 60), (1550002, 'Once', 0)");
        // The unmanage schedule (daily) starts the window and the manage schedule (once) ends it.
        sql("INSERT INTO MaintenanceTask (MS_INSTANCEID, MS_NAME, MS_MANAGE_SCHEDULEID, MS_UNMANAGE_SCHEDULEID) VALUES (1550001, 'upkeep2 window', 1550002, 1550001)");
        sql("INSERT INTO MaintenanceDevices (MD_INSTANCEID, MD_NAME) VALUES (1550001, 'upkeep2-mnt-a'), (1550001, 'upkeep2-mnt-b')");
    }

    static void sql(String sql) throws Exception
    {
        try (Connection c = TestServer.db()) {
            c.createStatement().executeUpdate(sql);
        }
    }

    /**
     * Returns the first column of the first row as text, or null when no row matches.
     */
    static String one(String sql) throws Exception
    {
        try (Connection c = TestServer.db(); ResultSet rs = c.createStatement().executeQuery(sql)) {
            return rs.next() ? rs.getString(1) : null;
        }
    }

    static void runDue(long instanceID, long scheduleID) throws Exception
    {
        try (Connection c = TestServer.db(); PreparedStatement ps = c.prepareStatement("INSERT INTO TaskInput (TI_INSTANCEID, TI_SCHEDULEID, TI_SCHEDULETIME) VALUES (?, ?, ?)")) {
            ps.setLong(1, instanceID);
            ps.setLong(2, scheduleID);
            // A time one second in the past makes the row due at once.
            ps.setTimestamp(3, new Timestamp(System.currentTimeMillis() - 1000));
            ps.executeUpdate();
        }
        // Waits at most 60 polls of half a second, about 30 seconds, for the executor to stamp a
        // finish time. On timeout it returns without failing, and the assertions that follow show
        // what went wrong.
        for (int i = 0; i < 60 && one("SELECT TI_EXECUTION_FINISH_TIME FROM TaskInput WHERE TI_INSTANCEID=" + instanceID) == null; i++) {
            Thread.sleep(500);
        }
    }

    @Test
    void windowStartsAndEnds() throws Exception
    {
        // a run of a schedule no maintenance task has: skipped once, the others still run
        sql("INSERT INTO TaskInput (TI_INSTANCEID, TI_SCHEDULEID, TI_SCHEDULETIME) VALUES (1550009, 1550009, now() - interval '1 minute')");
        runDue(1550001, 1550001);
        // The run of the unknown schedule stays unfinished, yet the task's own run still
        // completes.
        assertEquals(null, one("SELECT TI_EXECUTION_FINISH_TIME FROM TaskInput WHERE TI_INSTANCEID=1550009"));
        // Both devices take state 5 in the window, including the one whose parent is down.
        assertEquals("5", one("SELECT STATE FROM ManagedObject WHERE MOID=1550001"));
        assertEquals("5", one("SELECT STATE FROM ManagedObject WHERE MOID=1550002"));
        assertEquals("2", one("SELECT count(*) FROM ElementsOnMaintenance WHERE TASKID=1550001"));
        assertEquals("1", one("SELECT count(*) FROM MaintenanceStart WHERE ELEMENTID=1550001"));
        // the daily start runs again tomorrow at 01:00
        Timestamp next = Timestamp.valueOf(one("SELECT TI_SCHEDULETIME FROM TaskInput WHERE TI_INSTANCEID=1550001"));
        // The next run must fall after now and within 25 hours, which limits it to the coming
        // day's slot.
        assertTrue(next.getTime() > System.currentTimeMillis() && next.getTime() < System.currentTimeMillis() + 25 * 3600 * 1000L);
        // Hour and minute folded back into minutes: 1 * 60 + 0 = 60, matching CS_TIME_OF_DAY.
        assertEquals(60, next.toLocalDateTime().getHour() * 60 + next.toLocalDateTime().getMinute());

        runDue(1550002, 1550002);
        // Device a returns to state 1. Device b, whose parent has state 2, gets state 3 and a
        // DependentUnavailableStart row instead.
        assertEquals("1", one("SELECT STATE FROM ManagedObject WHERE MOID=1550001"));
        assertEquals("3", one("SELECT STATE FROM ManagedObject WHERE MOID=1550002"));
        assertEquals("0", one("SELECT count(*) FROM ElementsOnMaintenance WHERE TASKID=1550001"));
        // Both maintenance periods are closed, leaving no MaintenanceStart rows for either device.
        assertEquals("0", one("SELECT count(*) FROM MaintenanceStart WHERE ELEMENTID IN (1550001, 1550002)"));
        assertEquals("1", one("SELECT count(*) FROM DependentUnavailableStart WHERE ELEMENTID=1550002"));
    }
}
