package com.calvodex.opmanager.server.re.discovery;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.calvodex.opmanager.server.re.rules.RuleSet;

import java.util.Iterator;
import java.util.List;

/**
 * Runs the discovery rule sets on discovered devices or interfaces, so that each rule set's
 * actions (for example adding to a logical group) are applied to the matching ones.
 */
public class DiscoveryActionTopoListener {
    private static DiscoveryActionTopoListener instance = null;

    private DiscoveryActionTopoListener() {
    }

    public static synchronized DiscoveryActionTopoListener getInstance() {
        if (instance == null) {
            instance = new DiscoveryActionTopoListener();
        }
        return instance;
    }

    /**
     * Runs every rule set of ruleList on every object of objList (OpManagerObject or SnmpInterface).
     */
    public void reRunRuleEngine(List objList, List ruleList) {
        if (objList == null || ruleList == null) {
            return;
        }
        for (Iterator objItr = objList.iterator(); objItr.hasNext();) {
            Object obj = objItr.next();
            for (Iterator rsItr = ruleList.iterator(); rsItr.hasNext();) {
                RuleSet ruleSet = (RuleSet) rsItr.next();
                try {
                    boolean result = ruleSet.run(obj);
                    OpManagerLogger.printLog(2, "DiscoveryActionTopoListener: rule engine " + ruleSet.getName() + " on " + obj + " : " + result);
                } catch (Exception e) {
                    OpManagerLogger.printErr(1, "DiscoveryActionTopoListener: rule engine " + ruleSet.getName() + " failed on " + obj, e);
                }
            }
        }
    }
}
