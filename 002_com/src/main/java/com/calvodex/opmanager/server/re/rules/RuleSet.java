/*
 * Evaluates one rule engine against a device or interface and passes the outcome to the observer
 * of each of its actions. RuleUtil builds a RuleSet through the package-private constructor,
 * addRule and addAction. run then checks the rules in the order they were added, reading each rule
 * key from the target through reflection. It then hands every action's observer an ActionObject
 * carrying the template ID, the result and the target. Depending on the operator, rule values are
 * compared case-insensitively as text or parsed as numbers.
 */
package com.calvodex.opmanager.server.re.rules;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.calvodex.opmanager.server.re.actions.ActionObject;
import com.calvodex.opmanager.server.re.actions.ActionTarget;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;

/**
 * One rule engine: its rules (a rule key of the target, an operator and comma separated values),
 * how they combine ("AND" needs every rule, "OR" any one) and the actions whose observers are told
 * the result for each target it is run on.
 */
public class RuleSet extends Observable {
    private final Long reId;
    private final String name;
    private final String matchCriteria;
    /**
     * Kept in insertion order; evaluate checks them in this order and stops at the first rule that
     * decides the outcome.
     */
    private final List<Rule> rules = new ArrayList<Rule>();
    private final List<Action> actions = new ArrayList<Action>();

    RuleSet(Long reId, String name, String matchCriteria) {
        this.reId = reId;
        this.name = name;
        // Null becomes AND; evaluate also treats any value other than OR (case ignored) as AND.
        this.matchCriteria = (matchCriteria == null) ? "AND" : matchCriteria;
    }

    void addRule(String ruleKey, Operator operator, String ruleValue) {
        rules.add(new Rule(ruleKey, operator, ruleValue));
    }

    void addAction(Object templateId, RuleSetResultObserver observer) {
        actions.add(new Action(templateId, observer));
    }

    public Long getREId() {
        return reId;
    }

    public String getName() {
        return name;
    }

    /**
     * Evaluates the rules on the target and hands the result to the observer of every action.
     */
    public boolean run(Object target) {
        boolean result = evaluate(target);
        ActionTarget actionTarget = new ActionTarget(target);
        for (Action action : actions) {
            // Observers are called whether or not the rule set matched, so each one must act on
            // getRSEvalResult itself; an exception from one observer is logged and the remaining
            // actions still run.
            try {
                action.observer.update(this, new ActionObject(action.templateId, result, actionTarget));
            } catch (Exception e) {
                OpManagerLogger.printErr(1, "RuleSet: action of rule engine " + name + " failed for template " + action.templateId, e);
            }
        }
        return result;
    }

    /**
     * A rule set without rules matches nothing.
     */
    public boolean evaluate(Object target) {
        if (target == null || rules.isEmpty()) {
            return false;
        }
        // Rules giving [false, true] return false at the first rule under AND without reading the
        // second property; under OR the first is passed over and the second returns true.
        boolean isOr = matchCriteria.equalsIgnoreCase("OR");
        for (Rule rule : rules) {
            boolean match = rule.matches(target);
            if (isOr && match) {
                return true;
            }
            if (!isOr && !match) {
                return false;
            }
        }
        // Reached only when no rule decided early: under AND every rule matched, so true; under OR
        // none matched, so false.
        return !isOr;
    }

    /**
     * Reads the target's property named by the rule key through its getter (get/is + key, case
     * ignored); null when the target has no such property.
     */
    static Object getProperty(Object target, String ruleKey) {
        // The first public no-argument method, in the order getMethods returns them, whose name
        // equals get or is plus the key ignoring case wins; for key "ipAddress", getIpAddress and
        // getIPADDRESS would both qualify.
        for (Method m : target.getClass().getMethods()) {
            String mName = m.getName();
            if (m.getParameterCount() == 0 && (mName.equalsIgnoreCase("get" + ruleKey) || mName.equalsIgnoreCase("is" + ruleKey))) {
                try {
                    return m.invoke(target);
                } catch (Exception e) {
                    // A failing getter is logged and treated as a missing property, so its rule
                    // does not match.
                    OpManagerLogger.printErr(1, "RuleSet: cannot read " + ruleKey + " of " + target, e);
                    return null;
                }
            }
        }
        return null;
    }

    static boolean matches(String actual, Operator op, List<String> values) {
        switch (op) {
            case EQUALS :
                for (String val : values) {
                    // Text operators ignore case and succeed on any one value, e.g. PREFIX with
                    // values [ws, srv] matches "SRV-01".
                    if (actual.equalsIgnoreCase(val)) {
                        return true;
                    }
                }
                return false;
            case NOTEQUALS :
                // The negations cover the whole list, so NOTEQUALS is true only when the actual
                // text equals none of the values.
                return !matches(actual, Operator.EQUALS, values);
            case CONTAINS :
                for (String val : values) {
                    if (actual.toLowerCase().contains(val.toLowerCase())) {
                        return true;
                    }
                }
                return false;
            case NOTCONTAINS :
                return !matches(actual, Operator.CONTAINS, values);
            case PREFIX :
                for (String val : values) {
                    if (actual.toLowerCase().startsWith(val.toLowerCase())) {
                        return true;
                    }
                }
                return false;
            case SUFFIX :
                for (String val : values) {
                    if (actual.toLowerCase().endsWith(val.toLowerCase())) {
                        return true;
                    }
                }
                return false;
            case NEQ :
                // NEQ negates the numeric EQ, so an actual that is not a number makes NEQ true.
                return !matches(actual, Operator.EQ, values);
            // Reached by EQ, GT, LT, GE and LE, and by NEQ through its recursive call as EQ.
            default :
                double number;
                try {
                    // An actual that is not a number fails every numeric comparison here.
                    number = Double.parseDouble(actual.trim());
                } catch (NumberFormatException nfe) {
                    return false;
                }
                for (String val : values) {
                    double other;
                    try {
                        other = Double.parseDouble(val);
                    } catch (NumberFormatException nfe) {
                        // Unparsable values are skipped: actual "42" with GT and values [abc, 40]
                        // ignores abc and matches on 40.
                        continue;
                    }
                    boolean ok = false;
                    switch (op) {
                        // The comparison uses doubles, so "5" EQ "5.0" matches.
                        case EQ : ok = number == other; break;
                        case GT : ok = number > other; break;
                        case LT : ok = number < other; break;
                        case GE : ok = number >= other; break;
                        case LE : ok = number <= other; break;
                        default : break;
                    }
                    if (ok) {
                        return true;
                    }
                }
                return false;
        }
    }

    private static class Rule {
        final String ruleKey;
        final Operator operator;
        final List<String> values = new ArrayList<String>();

        Rule(String ruleKey, Operator operator, String ruleValue) {
            this.ruleKey = ruleKey;
            this.operator = operator;
            if (ruleValue != null) {
                // "10, ,20" gives [10, 20]: blank entries are dropped and each value is trimmed
                // here, which is why the numeric branch does not trim values.
                for (String val : ruleValue.split(",")) {
                    if (!val.trim().isEmpty()) {
                        values.add(val.trim());
                    }
                }
            }
        }

        boolean matches(Object target) {
            Object actual = getProperty(target, ruleKey);
            // A rule with no readable property, no operator (an unknown OPERATOR row) or no values
            // never matches.
            if (actual == null || operator == null || values.isEmpty()) {
                return false;
            }
            // The property is compared through its text form, e.g. an Integer 5 as "5" and a
            // Boolean as "true".
            return RuleSet.matches(String.valueOf(actual), operator, values);
        }
    }

    private static class Action {
        final Object templateId;
        final RuleSetResultObserver observer;

        Action(Object templateId, RuleSetResultObserver observer) {
            this.templateId = templateId;
            this.observer = observer;
        }
    }
}
