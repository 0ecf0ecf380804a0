package com.calvodex.opmanager.server.re.rules;

import java.util.Observer;

/**
 * Receives the result of a rule set evaluated on one target: update(ruleSet, actionObject) is
 * called once for each action of the rule set. The class of each action type is named in the
 * OBSERVERCLASS column of ACTIONTYPES.
 */
public interface RuleSetResultObserver extends Observer {
}
