/*
 * Reassigns dashboards whose CREATEDBY value is not among the current AaaUser IDs to the
 * super-admin user, then, on the Essential product type, turns on the super-admin's disabled
 * modules. executeUpdate gets every user ID from getAAAUserIDs and loads the matching dashboards
 * together with their user mappings. It then changes each owner, adds a super-admin mapping where
 * none is stored, and saves everything in one DataAccess.update call before running the module
 * step. Any exception from either step is logged rather than thrown.
 */
package com.adventnet.me.opmanager.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.me.itom.framework.usermgmnt.ITOMAAAUtil;
import com.adventnet.me.opmanager.tools.confchanges.DBMigrationIfc;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class DashboardOwnerUpdate implements DBMigrationIfc {

    @Override
    public void executeUpdate(Hashtable hash) {
	try {
	    List<Long> aaaUsersList = getAAAUserIDs();
	    // getAAAUserIDs returns a new ArrayList, so -1 can be appended here; it becomes one more
	    // CREATEDBY value in the criteria below, alongside the real user IDs.
	    aaaUsersList.add(-1L);
	    SelectQuery sq = new SelectQueryImpl(new Table("Dashboard"));
	    sq.addSelectColumn(Column.getColumn(null, "*"));
	    // The left join loads existing DashboardUserMapping rows into the same DataObject, so the
	    // lookup inside the loop can find a super-admin mapping that is already stored instead of
	    // adding a second one.
	    sq.addJoin(new Join("Dashboard", "DashboardUserMapping", new String[]{"DASHBOARDID"}, new String[]{"DASHBOARD_ID"}, Join.LEFT_JOIN));
	    // dashboards whose creator is no longer an existing user
	    sq.setCriteria(new Criteria(new Column("Dashboard", "CREATEDBY"), aaaUsersList.toArray(new Long[0]), 9));
	    DataObject dashObj = DataAccess.get(sq);
	    List<Long> updatedDashIDs = new ArrayList<Long>();
	    // When no dashboard matches, nothing is written or logged, but the module step below still
	    // runs.
	    if(dashObj != null && !dashObj.isEmpty()){
		Long userID = ITOMAAAUtil.getSuperAdminUserId();
		Iterator itr = dashObj.getRows("Dashboard");
		while(itr.hasNext()) {
		    Row dashRow =  (Row) itr.next();
		    Long dashboardID = (Long) dashRow.get("DASHBOARDID");
		    updatedDashIDs.add(dashboardID);
		    dashRow.set("CREATEDBY", userID);
		    // crit is used twice: as the key for finding an existing mapping and, when none is
		    // found, as the new row to insert.
		    Row crit = new Row("DashboardUserMapping");
		    crit.set("DASHBOARD_ID", dashboardID);
		    crit.set("USER_ID", userID);
		    Row mappingRow = dashObj.getRow("DashboardUserMapping", crit);
		    if(mappingRow == null){
			dashObj.addRow(crit);
		    }
		    dashObj.updateRow(dashRow);
		}
		// A single update saves the changed owners and any new mapping rows together.
		DataAccess.update(dashObj);
		OpManagerLogger.printLog(2, "The dashboards with IDs "+Arrays.toString(updatedDashIDs.toArray())+" have been assigned to super-admin");
	    }
	    // Runs after the dashboard pass inside the same try, so an exception thrown there skips
	    // this step.
	    checkAndEnableAllModulesForOPMSuperAdmin();
	} catch (Exception ex) {
	    OpManagerLogger.printErr(1,"Exception occurred while updating dashboard owner ID for deleted users ", ex);
	}
    }

    /**
     * Acts only when the proType system property is exactly "Essential"; any other value, or no
     * value, leaves modules untouched. Each disabled module row of the super-admin is enabled, and
     * OPM, APM and Storage are also made visible; rows that are already enabled are not changed.
     */
    private void checkAndEnableAllModulesForOPMSuperAdmin() {
        String productType = System.getProperty("proType");
        Set<String> defaultModulesInOPM = new HashSet<String>(Arrays.asList("OPM", "APM", "Storage"));
        if("Essential".equals(productType)) {
            try {
                SelectQuery sq = new SelectQueryImpl(new Table("ITOMUserModules"));
                sq.setCriteria(new Criteria(new Column("ITOMUserModules","USER_ID"),ITOMAAAUtil.getSuperAdminUserId(),0));
                sq.addSelectColumn(new Column("ITOMUserModules","*"));
                DataObject dObj = DataAccess.get(sq);
                if(!dObj.isEmpty()) {
                    Iterator<Row> rows = dObj.getRows("ITOMUserModules");
                    while(rows.hasNext()) {
                        Row userModuleRow = rows.next();
                        boolean isEnabled = (boolean) userModuleRow.get("IS_ENABLED");
                        if(!isEnabled){
                            userModuleRow.set("IS_ENABLED", true);
                            if(defaultModulesInOPM.contains((String) userModuleRow.get("MODULE"))){
                                userModuleRow.set("IS_VISIBLE", true);
                            }
                            dObj.updateRow(userModuleRow);
                        }
                    }
                    // The DataObject is saved even when the loop changed no row.
                    MickeyLiteUtil.getPersistence().update(dObj);
                }
            } catch (DataAccessException ex) {
                OpManagerLogger.printErr(1,"Exception occurred while enabling modules for super-admin", ex);
            }
        }
    }

    /**
     * Collects USER_ID from every AaaUser row and returns an empty list when no rows come back.
     */
    private List<Long> getAAAUserIDs() throws DataAccessException {
	List<Long> aaaUsers = new ArrayList<Long>();
	SelectQuery sq = new SelectQueryImpl(new Table("AaaUser"));
	sq.addSelectColumn(new Column("AaaUser", "*"));
	DataObject userObj = DataAccess.get(sq);
	if (userObj != null && !userObj.isEmpty()) {
	    Iterator itr = userObj.getRows("AaaUser");
	    while (itr.hasNext()) {
		Row userRow = (Row) itr.next();
		aaaUsers.add((Long) userRow.get("USER_ID"));
	    }
	}
	return aaaUsers;
    }

    @Override
    public void executeRevert(Hashtable args) {
    }

}
