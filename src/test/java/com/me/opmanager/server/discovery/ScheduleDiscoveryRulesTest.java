/*
 * Tests ScheduleDiscoveryUtil's rule checks on devices built in memory, and its profile storage on
 * a started server. The two-argument checkRule decides from the add and ignore criteria whether a
 * new device is added. The three-argument form, also given the device already known, passes only
 * with the rediscovery flag on and no matching ignore rule. The last test adds a profile, reads it
 * back by its returned ID, deletes it, and checks the lookup comes back empty.
 */
package com.me.opmanager.server.discovery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.Test;

import com.adventnet.me.opmanager.topodb.OpManagerObject;

import testsupport.TestServer;

/** The add / ignore / rediscovery rules of a discovery profile, and a profile stored and read back. */
class ScheduleDiscoveryRulesTest
{
    private static OpManagerObject device(String name, String category, String type)
    {
        OpManagerObject device = new OpManagerObject();
        device.setName(name);
        device.setCategory(category);
        device.setType(type);
        return device;
    }

    @Test
    void addAndIgnoreRulesDecideWhichNewDevicesAreAdded()
    {
        Properties profile = new Properties();
        // Rule flags are stored as Boolean objects with put, not as strings; each criterion is a
        // field name, a colon and a regular expression.
        profile.put("addRule", Boolean.TRUE);
        profile.put("addRuleCriteria", "category:^(Router|Switch)$");
        profile.put("ignoreRule", Boolean.TRUE);
        profile.put("ignoreRuleCriteria", "name:^lab-");
        ScheduleDiscoveryUtil util = ScheduleDiscoveryUtil.getInstance();

        // core-1 is a Router, matching the add rule, and lacks the lab- prefix, so it is added.
        // lab-sw matches the add rule but the ignore rule wins. web-1 is a Server and fails the
        // add rule.
        assertTrue(util.checkRule(device("core-1", "Router", "Cisco Router"), profile));
        assertFalse(util.checkRule(device("lab-sw", "Switch", "Cisco Switch"), profile));
        assertFalse(util.checkRule(device("web-1", "Server", "Linux"), profile));
    }

    @Test
    void existingDevicesAreRediscoveredOnlyUnderTheRediscoveryRule()
    {
        Properties profile = new Properties();
        profile.put("rediscoveryDeviceRule", Boolean.FALSE);
        OpManagerObject found = device("core-1", "Router", "Cisco Router");
        OpManagerObject old = device("core-1", "Router", "Unknown");
        ScheduleDiscoveryUtil util = ScheduleDiscoveryUtil.getInstance();

        assertFalse(util.checkRule(found, profile, old));
        profile.put("rediscoveryDeviceRule", Boolean.TRUE);
        assertTrue(util.checkRule(found, profile, old));
        profile.put("ignoreRule", Boolean.TRUE);
        profile.put("ignoreRuleCriteria", "category:Router");
        // Category Router matches the ignore criterion, so the known device is skipped even with
        // rediscovery on.
        assertFalse(util.checkRule(found, profile, old));
    }

    @Test
    void profileIsStoredWithItsSettings() throws Exception
    {
        TestServer.start();
        Properties profile = new Properties();
        profile.put("profileName", "branch-office");
        profile.put("discoveryType", "IPRange");
        profile.put("rangeDetails", "FromIP=127.1.1.1,ToIP=127.1.1.20");
        profile.put("credentialNames", "public-v2");
        long id = ScheduleDiscoveryUtil.getInstance().addProfile(profile);

        // Looked up by the ID that addProfile returned; deleteProfile takes the same ID as a
        // string.
        List profiles = ScheduleDiscoveryUtil.getInstance().getProfiles(Long.valueOf(id));
        assertEquals(1, profiles.size());
        Map stored = (Map) profiles.get(0);
        assertEquals("branch-office", stored.get("profileName"));
        assertEquals("FromIP=127.1.1.1,ToIP=127.1.1.20", stored.get("rangeDetails"));

        ScheduleDiscoveryUtil.getInstance().deleteProfile(String.valueOf(id));
        assertTrue(ScheduleDiscoveryUtil.getInstance().getProfiles(Long.valueOf(id)).isEmpty());
    }
}
