/*
 * Stores, reads and deletes rule engines through the persistence DataAccess API, and builds
 * runnable RuleSet objects from the stored rows. Adding or editing writes the RULEENGINE row from
 * the JSON, then one RULEENGINERULES row per rule and one RULEENGINEACTIONS row per action under
 * the engine's REID. getDiscoveryRuleSetsList reads the enabled engines with one joined query and
 * turns each into a RuleSet, creating one observer per action type through reflection. Status is
 * stored as the ordinal of RuleAPI.STATUS, so the order of that enum's constants is part of the
 * stored data.
 */
package com.calvodex.opmanager.server.re.rules;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps the rule engines in RULEENGINE (one row each), RULEENGINERULES (their rules) and
 * RULEENGINEACTIONS (their actions: an action type of ACTIONTYPES and a template ID).
 * A rule engine is given as JSON:
 * {"name":..., "description":..., "criteria":"AND"|"OR", "status":"ENABLED"|"DISABLED",
 *  "rules":[{"ruleKeyId":..., "operatorId":..., "value":"v1,v2"}],
 *  "actions":[{"actionTypeId":..., "templateId":...}]}
 */
public class RuleUtil {
    /**
     * Created lazily by getInstance; the class keeps no other state, so every call reads the
     * database again.
     */
    private static RuleUtil ruleUtil = null;

    private static final String RULEENGINE = "RULEENGINE";
    private static final String RULES = "RULEENGINERULES";
    private static final String ACTIONS = "RULEENGINEACTIONS";

    private RuleUtil() {
    }

    public static synchronized RuleUtil getInstance() {
        if (ruleUtil == null) {
            ruleUtil = new RuleUtil();
        }
        return ruleUtil;
    }

    /**
     * Returns false, adding nothing, when a rule engine of that name exists.
     */
    public boolean addRuleEngine(JSONObject ruleEngine) throws Exception {
        // getString throws when name is missing, before anything is written.
        String name = ruleEngine.getString("name");
        if (isRuleEngineExists(name)) {
            return false;
        }
        DataObject dobj = DataAccess.constructDataObject();
        Row reRow = new Row(RULEENGINE);
        setREValues(reRow, ruleEngine);
        dobj.addRow(reRow);
        // The engine row is added on its own first; the child rows are built only afterwards, with
        // the REID read back from reRow.
        DataAccess.add(dobj);
        Long reId = toLong(reRow.get("REID"));

        // Rules and actions go in a second add, so if it fails, the engine row from the first add
        // remains without children.
        DataObject childDO = DataAccess.constructDataObject();
        addRulesAndActions(childDO, reId, ruleEngine);
        DataAccess.add(childDO);
        OpManagerLogger.printLog(2, "RuleUtil: rule engine " + name + " added with ID " + reId);
        return true;
    }

    /**
     * Replaces the details, rules and actions of the rule engine; returns false when it does not
     * exist or when it is renamed to the name of another rule engine.
     */
    public boolean editRuleEngine(Object rsId, JSONObject ruleEngine, JSONObject oldRuleEngine) throws Exception {
        Long reId = toLong(rsId);
        DataObject dobj = DataAccess.get(RULEENGINE, idCriteria(RULEENGINE, reId));
        if (dobj.isEmpty()) {
            return false;
        }
        Row reRow = dobj.getRow(RULEENGINE);
        String name = ruleEngine.getString("name");
        // The duplicate check runs only when the name changes, so an engine that keeps its name is
        // not rejected as a copy of itself; the old name comes from oldRuleEngine when given,
        // otherwise from the stored row.
        String oldName = (oldRuleEngine != null) ? oldRuleEngine.optString("name", null) : (String) reRow.get("RENAME");
        if (!name.equals(oldName) && isRuleEngineExists(name)) {
            return false;
        }
        setREValues(reRow, ruleEngine);
        dobj.updateRow(reRow);
        // The old rules and actions are removed by their own delete calls, and the rebuilt rows
        // are written together with the changed engine row by the single update below.
        DataAccess.delete(idCriteria(RULES, reId));
        DataAccess.delete(idCriteria(ACTIONS, reId));
        addRulesAndActions(dobj, reId, ruleEngine);
        DataAccess.update(dobj);
        return true;
    }

    /**
     * The enabled rule engines (only those of rEIDsArr when it is not null) as rule sets ready to run.
     */
    public List<RuleSet> getDiscoveryRuleSetsList(long[] rEIDsArr) throws Exception {
        List<RuleSet> ruleSets = new ArrayList<RuleSet>();
        DataObject dobj = getDiscoveryRuleSetsDO(rEIDsArr);
        // One observer per action type ID, shared by every action of that type across all rule
        // sets this call returns; each call creates new instances.
        Map<Object, RuleSetResultObserver> observers = new HashMap<Object, RuleSetResultObserver>();
        for (Iterator reItr = dobj.getRows(RULEENGINE); reItr.hasNext();) {
            Row reRow = (Row) reItr.next();
            Object reId = reRow.get("REID");
            RuleSet ruleSet = new RuleSet(toLong(reId), (String) reRow.get("RENAME"), (String) reRow.get("MATCHCRITERIA"));
            // The joined DataObject holds the rows of every selected engine, so each engine's
            // rules and actions are picked out by REID.
            for (Iterator ruleItr = dobj.getRows(RULES, new Criteria(new Column(RULES, "REID"), reId, 0)); ruleItr.hasNext();) {
                Row ruleRow = (Row) ruleItr.next();
                Row keyRow = dobj.getRow("RULEKEYS", new Criteria(new Column("RULEKEYS", "RULEKEYID"), ruleRow.get("RULEKEYID"), 0));
                Row opRow = dobj.getRow("OPERATORS", new Criteria(new Column("OPERATORS", "OPERATORID"), ruleRow.get("OPERATORID"), 0));
                Operator operator = null;
                try {
                    // The OPERATOR text is trimmed and upper-cased before lookup, so " contains "
                    // maps to CONTAINS; unknown text or a missing OPERATORS row leaves the
                    // operator null, and that rule never matches.
                    operator = Operator.valueOf(((String) opRow.get("OPERATOR")).trim().toUpperCase());
                } catch (Exception e) {
                    OpManagerLogger.printErr(1, "RuleUtil: unknown operator " + ruleRow.get("OPERATORID") + " in rule engine " + reId, e);
                }
                ruleSet.addRule((keyRow == null) ? null : (String) keyRow.get("RULEKEY"), operator, (String) ruleRow.get("RULEVALUE"));
            }
            for (Iterator actItr = dobj.getRows(ACTIONS, new Criteria(new Column(ACTIONS, "REID"), reId, 0)); actItr.hasNext();) {
                Row actRow = (Row) actItr.next();
                Object actionTypeId = actRow.get("ACTIONTYPEID");
                RuleSetResultObserver observer = observers.get(actionTypeId);
                // On a cache miss, the OBSERVERCLASS named on the ACTIONTYPES row is loaded and
                // created through its no-argument constructor.
                if (observer == null) {
                    Row typeRow = dobj.getRow("ACTIONTYPES", new Criteria(new Column("ACTIONTYPES", "ACTIONTYPEID"), actionTypeId, 0));
                    try {
                        observer = (RuleSetResultObserver) Class.forName((String) typeRow.get("OBSERVERCLASS")).getDeclaredConstructor().newInstance();
                        observers.put(actionTypeId, observer);
                    } catch (Throwable e) {
                        OpManagerLogger.printErr(1, "RuleUtil: no observer for action type " + actionTypeId + " of rule engine " + reId, e);
                        // Any failure, including a missing type row or a class that is not a
                        // RuleSetResultObserver, drops only this action; nothing is cached, so the
                        // next action of that type tries again.
                        continue;
                    }
                }
                ruleSet.addAction(actRow.get("TEMPLATEID"), observer);
            }
            // Engines without rules are still added, and their observers are still called with a
            // false result on every run.
            ruleSets.add(ruleSet);
        }
        return ruleSets;
    }

    /**
     * Every rule engine with its rules and actions, enabled or not.
     */
    public DataObject getDiscoveryRuleSets() throws Exception {
        // The same joined query as getDiscoveryRuleSetsDO, without any criteria.
        SelectQuery selQ = getRuleEngineQuery();
        return DataAccess.get(selQ);
    }

    /**
     * The enabled rule engines (only those of rEIDsArr when it is not null) with their rules, rule
     * keys, operators, actions and action types.
     */
    public DataObject getDiscoveryRuleSetsDO(long[] rEIDsArr) throws Exception {
        SelectQuery selQ = getRuleEngineQuery();
        // STATUS holds the enum ordinal, so the filter compares it with ENABLED.ordinal() boxed as
        // an Integer.
        Criteria criteria = new Criteria(new Column(RULEENGINE, "STATUS"), Integer.valueOf(RuleAPI.STATUS.ENABLED.ordinal()), 0);
        if (rEIDsArr != null) {
            // The primitive IDs are boxed into a new Long array for the criteria; the caller's
            // array is left unchanged.
            Long[] ids = new Long[rEIDsArr.length];
            for (int i = 0; i < rEIDsArr.length; i++) {
                ids[i] = Long.valueOf(rEIDsArr[i]);
            }
            criteria = criteria.and(new Column(RULEENGINE, "REID"), ids, 8);
        }
        selQ.setCriteria(criteria);
        return DataAccess.get(selQ);
    }

    /**
     * The actions of the rule engine with their action types.
     */
    public DataObject getActionsAssociatedWithDiscTemplate(Object dTId) throws Exception {
        SelectQuery selQ = new SelectQueryImpl(new Table(ACTIONS));
        selQ.addSelectColumn(new Column(ACTIONS, "*"));
        selQ.addSelectColumn(new Column("ACTIONTYPES", "*"));
        selQ.addJoin(new Join(ACTIONS, "ACTIONTYPES", new String[]{"ACTIONTYPEID"}, new String[]{"ACTIONTYPEID"}, 2));
        // dTId is the rule engine ID, and toLong accepts either a Number or numeric text.
        selQ.setCriteria(idCriteria(ACTIONS, toLong(dTId)));
        return DataAccess.get(selQ);
    }

    /**
     * Action type ID to the list of template IDs of the rule engine's actions of that type.
     */
    public Map getActionsMap(Object dTId) throws Exception {
        // LinkedHashMap keeps action types in the order first seen: rows (1, 10), (2, 20), (1, 11)
        // give {1=[10, 11], 2=[20]}.
        Map actionsMap = new LinkedHashMap();
        DataObject dobj = DataAccess.get(ACTIONS, idCriteria(ACTIONS, toLong(dTId)));
        for (Iterator itr = dobj.getRows(ACTIONS); itr.hasNext();) {
            Row row = (Row) itr.next();
            Object actionTypeId = row.get("ACTIONTYPEID");
            List templates = (List) actionsMap.get(actionTypeId);
            if (templates == null) {
                templates = new ArrayList();
                actionsMap.put(actionTypeId, templates);
            }
            templates.add(row.get("TEMPLATEID"));
        }
        return actionsMap;
    }

    /**
     * The rule engine with its rules and actions.
     */
    public DataObject getREDetails(Object dTId) throws Exception {
        SelectQuery selQ = getRuleEngineQuery();
        selQ.setCriteria(idCriteria(RULEENGINE, toLong(dTId)));
        return DataAccess.get(selQ);
    }

    /**
     * The rules of the rule engine with their rule keys and operators.
     */
    public DataObject getRulesDO(Object dTId) throws Exception {
        SelectQuery selQ = new SelectQueryImpl(new Table(RULES));
        selQ.addSelectColumn(new Column(RULES, "*"));
        selQ.addSelectColumn(new Column("RULEKEYS", "*"));
        selQ.addSelectColumn(new Column("OPERATORS", "*"));
        selQ.addJoin(new Join(RULES, "RULEKEYS", new String[]{"RULEKEYID"}, new String[]{"RULEKEYID"}, 2));
        selQ.addJoin(new Join(RULES, "OPERATORS", new String[]{"OPERATORID"}, new String[]{"OPERATORID"}, 2));
        selQ.setCriteria(idCriteria(RULES, toLong(dTId)));
        selQ.addSortColumn(new SortColumn(RULES, "RULEID", true));
        return DataAccess.get(selQ);
    }

    /**
     * The templates an action of this type can name ({"id", "name"} each), read from the template
     * table and columns its ACTIONTYPES row gives.
     */
    public JSONArray getActionArray(Integer actionType) throws Exception {
        JSONArray actionArray = new JSONArray();
        // An unknown action type returns an empty array rather than an error.
        DataObject typeDO = DataAccess.get("ACTIONTYPES", new Criteria(new Column("ACTIONTYPES", "ACTIONTYPEID"), actionType, 0));
        if (typeDO.isEmpty()) {
            return actionArray;
        }
        Row typeRow = typeDO.getRow("ACTIONTYPES");
        String table = (String) typeRow.get("TEMPLATETABLE");
        String idColumn = (String) typeRow.get("TEMPLATEIDCOLUMN");
        String nameColumn = (String) typeRow.get("TEMPLATENAMECOLUMN");
        // The template table, its ID column and its name column all come from the ACTIONTYPES row,
        // so this one method serves every action type; results are sorted by the name column.
        SelectQuery selQ = new SelectQueryImpl(new Table(table));
        selQ.addSelectColumn(new Column(table, "*"));
        selQ.addSortColumn(new SortColumn(table, nameColumn, true));
        DataObject dobj = DataAccess.get(selQ);
        for (Iterator itr = dobj.getRows(table); itr.hasNext();) {
            Row row = (Row) itr.next();
            JSONObject template = new JSONObject();
            template.put("id", row.get(idColumn));
            template.put("name", row.get(nameColumn));
            actionArray.put(template);
        }
        return actionArray;
    }

    public void deleteRuleEngine(Object dTId) throws Exception {
        Long reId = toLong(dTId);
        // Rules and actions are removed before the engine row, each by its own call; an ID with no
        // rows deletes nothing.
        DataAccess.delete(idCriteria(RULES, reId));
        DataAccess.delete(idCriteria(ACTIONS, reId));
        DataAccess.delete(idCriteria(RULEENGINE, reId));
        OpManagerLogger.printLog(2, "RuleUtil: rule engine " + reId + " deleted");
    }

    /**
     * status is a RuleAPI.STATUS, its name, or its number (0 disabled, 1 enabled).
     */
    public void changeStatusRuleEngine(Object dTId, Object status) throws Exception {
        DataObject dobj = DataAccess.get(RULEENGINE, idCriteria(RULEENGINE, toLong(dTId)));
        // An unknown ID is ignored without any message.
        if (dobj.isEmpty()) {
            return;
        }
        Row reRow = dobj.getRow(RULEENGINE);
        // toStatus does not check the range, so a number such as 5 is stored as given.
        reRow.set("STATUS", Integer.valueOf(toStatus(status)));
        dobj.updateRow(reRow);
        DataAccess.update(dobj);
    }

    public boolean isRuleEngineExists(String reName) throws Exception {
        DataObject dobj = DataAccess.get(RULEENGINE, new Criteria(new Column(RULEENGINE, "RENAME"), reName, 0));
        return !dobj.isEmpty();
    }

    /**
     * The RULEENGINE rows of the given rule engine IDs that exist.
     */
    public DataObject isRuleEngineIdExists(String[] reName) throws Exception {
        // Each ID text is trimmed and parsed; a non-numeric entry throws NumberFormatException
        // before the query runs.
        Long[] ids = new Long[reName.length];
        for (int i = 0; i < reName.length; i++) {
            ids[i] = Long.valueOf(reName[i].trim());
        }
        return DataAccess.get(RULEENGINE, new Criteria(new Column(RULEENGINE, "REID"), ids, 8));
    }

    /**
     * Template IDs of the rule engine's actions of actionType (of every rule engine when dTId is
     * null) that subQuery, a query of the existing template IDs, no longer returns.
     */
    public List getDeletedTemplates(String subQuery, int actionType, Object dTId) {
        List deleted = new ArrayList();
        // The REID condition and its placeholder are added only when dTId is given, which is why
        // parameter 2 is set only in that case; subQuery becomes part of the SQL text as given,
        // while actionType and REID are bound as parameters.
        String sql = "SELECT TEMPLATEID FROM RULEENGINEACTIONS WHERE ACTIONTYPEID = ?" + ((dTId != null) ? " AND REID = ?" : "") + " AND TEMPLATEID NOT IN (" + subQuery + ")";
        // try-with-resources closes the statement and the connection whether or not the query
        // succeeds.
        try (Connection con = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setInt(1, actionType);
            if (dTId != null) {
                ps.setLong(2, toLong(dTId).longValue());
            }
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    deleted.add(Long.valueOf(rs.getLong(1)));
                }
            }
        } catch (Exception e) {
            // Any error is logged, and the IDs gathered so far are returned instead of an
            // exception.
            OpManagerLogger.printErr(1, "RuleUtil: cannot find the deleted templates of action type " + actionType, e);
        }
        return deleted;
    }

    /**
     * Joins each engine to its rules (with their rule keys and operators) and to its actions (with
     * their action types), sorted by REID; callers add their own criteria.
     */
    private SelectQuery getRuleEngineQuery() {
        String[] reIds = {"REID"};
        SelectQuery selQ = new SelectQueryImpl(new Table(RULEENGINE));
        selQ.addSelectColumn(new Column(RULEENGINE, "*"));
        selQ.addSelectColumn(new Column(RULES, "*"));
        selQ.addSelectColumn(new Column("RULEKEYS", "*"));
        selQ.addSelectColumn(new Column("OPERATORS", "*"));
        selQ.addSelectColumn(new Column(ACTIONS, "*"));
        selQ.addSelectColumn(new Column("ACTIONTYPES", "*"));
        selQ.addJoin(new Join(RULEENGINE, RULES, reIds, reIds, 1));
        selQ.addJoin(new Join(RULES, "RULEKEYS", new String[]{"RULEKEYID"}, new String[]{"RULEKEYID"}, 1));
        selQ.addJoin(new Join(RULES, "OPERATORS", new String[]{"OPERATORID"}, new String[]{"OPERATORID"}, 1));
        selQ.addJoin(new Join(RULEENGINE, ACTIONS, reIds, reIds, 1));
        selQ.addJoin(new Join(ACTIONS, "ACTIONTYPES", new String[]{"ACTIONTYPEID"}, new String[]{"ACTIONTYPEID"}, 1));
        selQ.addSortColumn(new SortColumn(RULEENGINE, "REID", true));
        return selQ;
    }

    private void setREValues(Row reRow, JSONObject ruleEngine) {
        reRow.set("RENAME", ruleEngine.getString("name"));
        reRow.set("DESCRIPTION", ruleEngine.optString("description", ""));
        // Criteria is stored upper-cased and defaults to AND; RuleSet treats only OR as different
        // from AND.
        reRow.set("MATCHCRITERIA", ruleEngine.optString("criteria", "AND").toUpperCase());
        // opt returns null when status is absent, and toStatus maps null to enabled.
        reRow.set("STATUS", Integer.valueOf(toStatus(ruleEngine.opt("status"))));
    }

    private void addRulesAndActions(DataObject dobj, Long reId, JSONObject ruleEngine) throws Exception {
        JSONArray rules = ruleEngine.optJSONArray("rules");
        // A missing rules or actions array adds no rows; a rule without ruleKeyId or operatorId
        // makes getLong or getInt throw, which from addRuleEngine happens after the engine row is
        // already stored.
        for (int i = 0; rules != null && i < rules.length(); i++) {
            JSONObject rule = rules.getJSONObject(i);
            Row ruleRow = new Row(RULES);
            ruleRow.set("REID", reId);
            ruleRow.set("RULEKEYID", Long.valueOf(rule.getLong("ruleKeyId")));
            ruleRow.set("OPERATORID", Integer.valueOf(rule.getInt("operatorId")));
            // A missing value is stored as empty text, which RuleSet turns into an empty value
            // list that never matches.
            ruleRow.set("RULEVALUE", rule.optString("value", ""));
            dobj.addRow(ruleRow);
        }
        JSONArray actions = ruleEngine.optJSONArray("actions");
        for (int i = 0; actions != null && i < actions.length(); i++) {
            JSONObject action = actions.getJSONObject(i);
            Row actRow = new Row(ACTIONS);
            actRow.set("REID", reId);
            actRow.set("ACTIONTYPEID", Integer.valueOf(action.getInt("actionTypeId")));
            actRow.set("TEMPLATEID", Long.valueOf(action.getLong("templateId")));
            dobj.addRow(actRow);
        }
    }

    private static Criteria idCriteria(String tableName, Long reId) {
        return new Criteria(new Column(tableName, "REID"), reId, 0);
    }

    private static Long toLong(Object id) {
        // Numbers are truncated to long (12.9 gives 12); anything else is parsed from its trimmed
        // text, so " 15 " gives 15 and null throws NumberFormatException.
        return (id instanceof Number) ? Long.valueOf(((Number) id).longValue()) : Long.valueOf(String.valueOf(id).trim());
    }

    /**
     * A missing status means enabled.
     */
    private static int toStatus(Object status) {
        if (status == null) {
            return RuleAPI.STATUS.ENABLED.ordinal();
        }
        // The checks run in order: enum, number, digit text, true/false, then enum name;
        // "disabled" gives DISABLED's ordinal, "2" gives 2, and an unknown word such as "yes"
        // makes valueOf throw IllegalArgumentException.
        if (status instanceof RuleAPI.STATUS) {
            return ((RuleAPI.STATUS) status).ordinal();
        }
        if (status instanceof Number) {
            return ((Number) status).intValue();
        }
        String value = String.valueOf(status).trim();
        if (value.matches("\\d+")) {
            return Integer.parseInt(value);
        }
        if (value.equalsIgnoreCase("true")) {
            return RuleAPI.STATUS.ENABLED.ordinal();
        }
        if (value.equalsIgnoreCase("false")) {
            return RuleAPI.STATUS.DISABLED.ordinal();
        }
        return RuleAPI.STATUS.valueOf(value.toUpperCase()).ordinal();
    }
}
