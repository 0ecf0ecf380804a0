/*
 * Loads the rule engine's lookup tables once, at class initialization, into public DataObject
 * constants, and forwards every rule-engine operation to the RuleUtil singleton. The loaders run
 * in declaration order. Each one queries through DataAccess and yields null when the query throws,
 * so callers must allow for null constants. The two operator subsets are cut from OPERATORS in
 * memory rather than queried again, which is why OPERATORS has to be initialized before them.
 */
package com.calvodex.opmanager.server.re.rules;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public  class RuleAPI {


    /**
     * Two-state status for a rule engine, declared DISABLED first, so DISABLED has ordinal 0 and
     * ENABLED ordinal 1.
     */
    public static enum STATUS{
        DISABLED,
        ENABLED
    }
    public static final DataObject RULETYPES = getRuleTypes();
    public static final DataObject OPERATORS = getOperators();
    /**
     * Both subsets read RuleAPI.OPERATORS, so they must stay declared after it; if moved above,
     * they would read null, land in the catch and stay null.
     */
    public static final DataObject STRINGOPERATORS = getIndiOperators(Integer.valueOf(1));
    public static final DataObject NUMERICOPERATORS = getIndiOperators(Integer.valueOf(2));
    public static final DataObject ACTIONTYPES = getActionTypes();
    public static final DataObject DEVTEMPLATERULETYPES = getDeviceTemplateRuleType();
    /**
     * This is a compile-time constant, so getRuleTypes already sees its value even though the
     * loaders above run before this line.
     */
    public static final String MODULE_NAME = "ruleengine";

    /**
     * Joins each rule key to its rule type and keeps only rows filtered on RULETYPE against
     * DISCOVERYPROPS.
     */
    private static DataObject getDeviceTemplateRuleType() {
        String[] rtIds = {"RTID"};

        SelectQuery selQ = new SelectQueryImpl(new Table("RULEKEYS"));
        selQ.addSelectColumn(new Column("RULEKEYS", "*"));
        selQ.addSelectColumn(new Column("RULETYPES","*"));
        selQ.addJoin(new Join("RULEKEYS","RULETYPES",rtIds,rtIds,2));
        Criteria criteria = new Criteria(new Column("RULETYPES", "RULETYPE"), "DISCOVERYPROPS", 0);
        selQ.setCriteria(criteria);

        try{
            return DataAccess.get(selQ);
        }catch(Exception e){
            e.printStackTrace();
        }
        return null;
    }

    private static DataObject getActionTypes(){
        SelectQuery selQ = new SelectQueryImpl(new Table("ACTIONTYPES"));
        selQ.addSelectColumn(new Column("ACTIONTYPES","*"));
        // os.name is matched case-sensitively, and the SUPPORTEDOS criterion is added only when it
        // lacks "Windows", so a Windows host loads every action type.
        if(System.getProperty("os.name").indexOf("Windows") == -1) {
            selQ.setCriteria(new Criteria(new Column("ACTIONTYPES","SUPPORTEDOS"),"windows" , 1));
        }
        try{
            return DataAccess.get(selQ);
        }catch(Exception e){
            e.printStackTrace();
        }
        return  null;
    }

    /**
     * Builds one DataObject holding rule keys with their types, key types and owning modules,
     * filtered by module name on this module and sorted by RULEKEYID ascending.
     */
    private static DataObject getRuleTypes() {

        String[] rtIds = {"RTID"};
        String[] rkTypeIds = {"RULEKEYTYPEID"};
        String[] moduleIds = {"MODULEID"};

        
        SelectQuery selQ = new SelectQueryImpl(new Table("RULEKEYS"));
        selQ.addSelectColumn(new Column("RULEKEYS", "*"));
        selQ.addSelectColumn(new Column("RULETYPES","*"));
        selQ.addSelectColumn(new Column("RULEKEYTYPES", "*"));
        selQ.addSelectColumn(new Column("RULETYPESVSMODULES", "*"));
        selQ.addSelectColumn(new Column("OPMModule", "*"));
        selQ.addJoin(new Join("RULEKEYS","RULETYPES",rtIds,rtIds,1));
        selQ.addJoin(new Join("RULEKEYS","RULEKEYTYPES",rkTypeIds,rkTypeIds,1));
        selQ.addJoin(new Join("RULETYPES", "RULETYPESVSMODULES", rtIds, rtIds, 1));
        selQ.addJoin(new Join("RULETYPESVSMODULES", "OPMModule", moduleIds, moduleIds, 2));
        selQ.addSortColumn(new SortColumn("RULEKEYS","RULEKEYID",true));

        Criteria criteria = new Criteria(new Column("OPMModule", "MODULENAME"), MODULE_NAME, 0);
        // On hosts whose os.name lacks "Windows", the module criterion is ANDed with a SUPPORTEDOS
        // condition, the same check getActionTypes applies.
        if(System.getProperty("os.name").indexOf("Windows") == -1) {
            criteria = criteria.and(new Column("RULETYPES", "SUPPORTEDOS"), "windows", 1);
        }
        selQ.setCriteria(criteria);

        try{
            return DataAccess.get(selQ);
        }catch(Exception e){
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Loads the whole operator-to-key-type mapping together with its operator and key-type rows;
     * getIndiOperators slices this result rather than running its own query.
     */
    private static DataObject getOperators() {

        String [] operatorIds = {"OPERATORID"};
        String [] rkTypeIds = {"RULEKEYTYPEID"};
    
        SelectQuery selQ = new SelectQueryImpl(new Table("OPERATORRULEKEYTYPEMAPPING"));
        selQ.addSelectColumn( new Column("OPERATORRULEKEYTYPEMAPPING","*"));
        selQ.addSelectColumn( new Column("OPERATORS","*"));
        selQ.addSelectColumn( new Column("RULEKEYTYPES","*"));
        selQ.addJoin( new Join("OPERATORRULEKEYTYPEMAPPING","OPERATORS",operatorIds,operatorIds,1));
        selQ.addJoin( new Join("OPERATORRULEKEYTYPEMAPPING", "RULEKEYTYPES", rkTypeIds, rkTypeIds, 1));
        
        try{
            return DataAccess.get(selQ);
        }catch(Exception e){
            e.printStackTrace();
        }        
        return null;
    }

    /**
     * Returns the OPERATORRULEKEYTYPEMAPPING and OPERATORS rows tied to the RULEKEYTYPES row whose
     * RULEKEYTYPEID equals type, so type 2 selects the rows for key type 2. The lookup works on
     * the cached OPERATORS object.
     */
    private static DataObject getIndiOperators(Integer type) {	
        List tableNames = new ArrayList();
        tableNames.add("OPERATORRULEKEYTYPEMAPPING");
        tableNames.add("OPERATORS");
        Row row = new Row("RULEKEYTYPES");
        row.set("RULEKEYTYPEID", type);
        
        try{
           return RuleAPI.OPERATORS.getDataObject(tableNames, row);
        }catch(Exception e){
            e.printStackTrace();
        }        
        return null;
    }	

    /**
     * This and the wrappers below hold no logic of their own; the work happens in RuleUtil, and
     * its exceptions pass straight through to the caller.
     */
    public static boolean addRuleEngine(JSONObject ruleEngine)throws Exception{
        return RuleUtil.getInstance().addRuleEngine(ruleEngine);
    }

    public static boolean editRuleEngine(Object rsId, JSONObject ruleEngine,JSONObject oldRuleEngine) throws Exception {

       return RuleUtil.getInstance().editRuleEngine(rsId,ruleEngine,oldRuleEngine);
    }

    public static List<RuleSet> getDiscoveryRuleSetsList() throws Exception {
        // The no-argument form hands RuleUtil a null ID array, while the overload below passes the
        // caller's array as given.
        return RuleUtil.getInstance().getDiscoveryRuleSetsList(null);
    }


    public static List<RuleSet> getDiscoveryRuleSetsList(long [] rEIDsArr) throws Exception {
        return RuleUtil.getInstance().getDiscoveryRuleSetsList(rEIDsArr);
    }

    public static DataObject getDiscoveryRuleSets() throws Exception {
        return RuleUtil.getInstance().getDiscoveryRuleSets();
    }


    public static DataObject getDiscoveryRuleSetsDO() throws Exception {
        // Uses the same null-argument convention as getDiscoveryRuleSetsList().
        return RuleUtil.getInstance().getDiscoveryRuleSetsDO(null);
    }

    public static DataObject getActionsAssociatedWithDiscTemplate(Object dTId) throws Exception {
     
        return RuleUtil.getInstance().getActionsAssociatedWithDiscTemplate(dTId);
    } 

    public static Map getActionsMap(Object dTId) throws Exception {

        return RuleUtil.getInstance().getActionsMap(dTId);
    }
    public static DataObject getREDetails(Object dTId) throws Exception {

        return RuleUtil.getInstance().getREDetails(dTId);
    }

    public static DataObject getRulesDO(Object dTId) throws Exception {
        return RuleUtil.getInstance().getRulesDO(dTId);
    }

    public static JSONArray getActionArray(Integer actionType) throws Exception {
        return RuleUtil.getInstance().getActionArray(actionType);
    }

    public static void deleteRuleEngine(Object dTId)  throws Exception{
        RuleUtil.getInstance().deleteRuleEngine(dTId);
    }

    public static void changeStatusRuleEngine(Object dTId, Object status) throws Exception{
        RuleUtil.getInstance().changeStatusRuleEngine(dTId,status);
    }

    public static boolean isRuleEngineExists(String reName) throws Exception{
        return RuleUtil.getInstance().isRuleEngineExists(reName);
    }

    public static DataObject isRuleEngineIdExists(String [] reName) throws Exception{
        return RuleUtil.getInstance().isRuleEngineIdExists(reName);
    }

    /**
     * This is the only wrapper that declares no checked exception, which means the RuleUtil method
     * it calls declares none either.
     */
    public static List getDeletedTemplates(String subQuery, int actionType, Object dTId) {
        return RuleUtil.getInstance().getDeletedTemplates(subQuery, actionType,dTId);
    }
}
