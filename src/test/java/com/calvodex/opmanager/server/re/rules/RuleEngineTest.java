/*
 * Registers a recording observer class under action type 901, adds rule engines to RuleAPI as
 * JSON, and runs one engine on two devices through DiscoveryActionTopoListener. Each action that
 * reaches the observer appends the rule set name, template ID, device name and evaluation result
 * to the shared SEEN list. The list is cleared just before the run, so only that run's entries are
 * compared.
 */
package com.calvodex.opmanager.server.re.rules;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.calvodex.opmanager.server.re.actions.ActionObject;
import com.calvodex.opmanager.server.re.discovery.DiscoveryActionTopoListener;

import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Observable;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import testsupport.TestServer;

/** Rule engines kept through RuleAPI and run on devices by DiscoveryActionTopoListener. */
class RuleEngineTest
{
    /**
     * The observer is registered only by class name, so its output reaches the test through this
     * static list.
     */
    static final List<String> SEEN = new ArrayList<>();

    /** Observer of the test action type, named in ACTIONTYPES like the program's own. */
    public static class RecordingObserver implements RuleSetResultObserver
    {
        /**
         * The observable is the RuleSet whose action ran and the argument is its ActionObject;
         * getDTId is expected to give the action's templateId.
         */
        public void update(Observable obs, Object obj)
        {
            ActionObject ao = (ActionObject) obj;
            SEEN.add(((RuleSet) obs).getName() + ":" + ao.getDTId() + ":" + ao.getTarget().getOpManagerObject().getName() + ":" + ao.getRSEvalResult());
        }
    }

    @BeforeAll
    static void setUp() throws Exception
    {
        TestServer.start();
        try (Connection c = TestServer.db(); Statement st = c.createStatement()) {
            // ON CONFLICT DO NOTHING lets the setup run again on a database that already holds
            // type 901.
            st.executeUpdate("INSERT INTO ACTIONTYPES (ACTIONTYPEID, ACTIONTYPE, OBSERVERCLASS) VALUES (901, 'RECORD', '"
                + RecordingObserver.class.getName() + "') ON CONFLICT DO NOTHING");
        }
    }

    private static OpManagerObject device(String name, String ip, String category)
    {
        OpManagerObject mo = new OpManagerObject();
        mo.setName(name);
        mo.setIpAddress(ip);
        mo.setCategory(category);
        return mo;
    }

    private static RuleSet find(String name) throws Exception
    {
        // Only rule sets returned by the discovery list are found, so a disabled one gives null.
        for (RuleSet rs : RuleAPI.getDiscoveryRuleSetsList()) {
            if (rs.getName().equals(name)) {
                return rs;
            }
        }
        return null;
    }

    @Test
    void matchingDevicesGetTheActions() throws Exception
    {
        // AND requires both rules to hold; the first rule's value lists Server and Desktop, the
        // second's is the start of srv.lab's address, and the single action uses type 901 with
        // template 55.
        String re = "{\"name\":\"lab servers\",\"criteria\":\"AND\",\"rules\":["
            + "{\"ruleKeyId\":4,\"operatorId\":1,\"value\":\"Server, Desktop\"},{\"ruleKeyId\":3,\"operatorId\":5,\"value\":\"127.71.\"}],"
            + "\"actions\":[{\"actionTypeId\":901,\"templateId\":55}]}";
        assertTrue(RuleAPI.addRuleEngine(new JSONObject(re)));
        // Rule engine names are unique, so adding the same JSON a second time returns false.
        assertFalse(RuleAPI.addRuleEngine(new JSONObject(re)), "a second rule engine of the same name was added");

        SEEN.clear();
        DiscoveryActionTopoListener.getInstance().reRunRuleEngine(
            Arrays.asList(device("srv.lab", "127.71.0.5", "server"), device("srv.other", "127.72.0.5", "Server")),
            Arrays.asList(find("lab servers")));
        // Both devices are reported in the order given: srv.lab evaluates true despite its
        // lower-case category, while srv.other evaluates false because its address differs.
        assertEquals(Arrays.asList("lab servers:55:srv.lab:true", "lab servers:55:srv.other:false"), SEEN);
    }

    @Test
    void disabledRuleEngineIsNotRun() throws Exception
    {
        assertTrue(RuleAPI.addRuleEngine(new JSONObject("{\"name\":\"fast links\",\"criteria\":\"OR\",\"rules\":"
            + "[{\"ruleKeyId\":14,\"operatorId\":11,\"value\":\"1000000000\"}],\"actions\":[{\"actionTypeId\":901,\"templateId\":7}]}")));
        RuleSet rs = find("fast links");
        assertTrue(rs != null);
        // Disabling by REId takes the rule engine out of the discovery list that find searches.
        RuleAPI.changeStatusRuleEngine(rs.getREId(), RuleAPI.STATUS.DISABLED);
        assertEquals(null, find("fast links"));
    }
}
