/*
 * Walks one workflow through its life using the shared RunBookUtil against the test server's
 * database. addWorkflow creates it from a map of fields. Hand-inserted rows then add a task
 * definition, a tag, the task association, its main-task link, display coordinates, additional
 * properties and variables, and getWorkFlowMap must fold all of these into one Properties under
 * "mainTask". Further tag rows let getAllWfs and getTagsAsString find the workflow, and
 * deleteWorkflow must remove the RunBook row and its tag mapping. An observer on
 * ComponentObservable records each change and is removed in finally, so it does not outlive the
 * test.
 */
package com.adventnet.me.opmanager.server.rba;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.me.opmanager.server.util.ComponentObservable;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observer;
import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import testsupport.TestServer;

/**
 * J35: a workflow (run-book) made, read with its main task (the task's data source loads its variables), found by
 * its tag, and deleted (tags off, observers told).
 */
class RunBookUtilTest
{
    @BeforeAll
    static void start() throws Exception
    {
        TestServer.start();
    }

    /**
     * Runs one update on a new connection that try-with-resources closes; the statement is not
     * closed separately.
     */
    static void sql(String sql) throws Exception
    {
        try (Connection c = TestServer.db()) {
            c.createStatement().executeUpdate(sql);
        }
    }

    /**
     * Returns the first column of the first row as a string, or null when the query finds no rows;
     * the delete check below relies on that null.
     */
    static String one(String sql) throws Exception
    {
        try (Connection c = TestServer.db(); ResultSet rs = c.createStatement().executeQuery(sql)) {
            return rs.next() ? rs.getString(1) : null;
        }
    }

    @Test
    void workflowMadeReadTaggedDeleted() throws Exception
    {
        List<Object> changes = new ArrayList<Object>();
        // Records every notification argument; the checks at the end read each one as a Map with
        // an OPERATION key.
        Observer observer = (o, change) -> changes.add(change);
        ComponentObservable.getInstance().addObserver(observer);
        try {
            RunBookUtil util = RunBookUtil.getInstance();
            Map<String, Object> wf = new HashMap<String, Object>();
            wf.put("wfName", "upkeep2-wf");
            wf.put("wfDesc", "restart the service");
            // The trigger and workflow types are passed as strings and userID as a Long; the
            // mapping row must hold that ID, read back as the string "1550301".
            wf.put("triggerType", "0");
            wf.put("workflowType", "1");
            wf.put("triggerDesc", "on schedule");
            wf.put("userID", 1550301L);
            Long wfID = util.addWorkflow(wf);
            assertEquals("1550301", one("SELECT USERID FROM RunBookUserMapping WHERE RUNBOOKID=" + wfID));

            sql("INSERT INTO RunBookTaskDefinition (TASKID, NAME, ICONNAME, CREATEDIALOGID) VALUES (1550301, 'Ping Device', 'ping.png', 'pingDialog')");
            sql("INSERT INTO OpManagerTag (TAGID, NAME) VALUES (1550301, 'Network')");
            sql("INSERT INTO RunBookTag (TASKID, TAGID) VALUES (1550301, 1550301)");
            // Association ID 1550301 ties together the main-task, display, additional-property and
            // variable rows below, and RBID links the association to the new workflow.
            sql("INSERT INTO RunBookTaskAssociation (ASSOCID, RBID, TASKID, NAME) VALUES (1550301, " + wfID + ", 1550301, 'Ping Device')");
            sql("INSERT INTO RunBookTaskAssocMainTask (RBID, ASSOCID) VALUES (" + wfID + ", 1550301)");
            sql("INSERT INTO RBTaskAssocDisplayProp (ASSOCID, XCOORD, YCOORD) VALUES (1550301, 10, 20)");
            sql("INSERT INTO RBTaskAssocAdditionalProp (ASSOCID, PROPNAME, PROPVALUE) VALUES (1550301, 'host', 'upkeep2-host')");
            sql("INSERT INTO RBTaskAssocVariables (ASSOCID, VARNAME, VARVALUE) VALUES (1550301, 'retries', '3')");
            Map map = util.getWorkFlowMap(wfID);
            Properties main = (Properties) map.get("mainTask");
            assertEquals("Ping Device", main.getProperty("name"));
            assertEquals("ping.png", main.getProperty("iconName"));
            assertEquals("10", main.getProperty("x"));
            // The additional property host and the variable retries are read with get, as plain
            // entries of the same Properties, next to the name, icon and x properties.
            assertEquals("upkeep2-host", main.get("host"));
            assertEquals("3", main.get("retries"));

            sql("INSERT INTO OPMANAGERTAGS (TAGID, TAGNAME) VALUES (1550301, 'upkeep2-tag')");
            sql("INSERT INTO TAGSTOMODULEMAP (TAGID, TAGGERID, MODULENAME) VALUES (1550301, " + wfID + ", 'Workflow')");
            // The tag ID is passed as a string; exactly one mapping row, with module "Workflow",
            // points to wfID, so exactly one workflow is expected.
            List tagged = util.getAllWfs("1550301");
            assertEquals(1, tagged.size());
            assertEquals("upkeep2-wf", ((Map) tagged.get(0)).get("wfName"));
            assertTrue(util.getTagsAsString().contains("upkeep2-tag"));

            assertTrue(util.deleteWorkflow(wfID));
            assertNull(one("SELECT NAME FROM RunBook WHERE RBID=" + wfID));
            assertEquals("0", one("SELECT count(*) FROM TAGSTOMODULEMAP WHERE TAGGERID=" + wfID));
            // The first recorded change must be the add and the last the delete; any changes in
            // between are not checked.
            assertEquals("ADD", ((Map) changes.get(0)).get("OPERATION"));
            assertEquals("DELETE", ((Map) changes.get(changes.size() - 1)).get("OPERATION"));
        } finally {
            ComponentObservable.getInstance().deleteObserver(observer);
        }
    }
}
