/*
 * Maps rows of the ACITenants table to ACITenantsObject instances for the relational store
 * framework. init prepares four parameterized SQL statements and keeps only their IDs in static
 * fields. Each getStatementsFor* method fetches the statement wrapper by ID, binds values from the
 * object's Properties, and appends it to the Vector from the superclass. Rows are keyed by the
 * "name" column, and every column name in the SQL is passed through RelationalUtil.getAlias.
 * fillProperties goes the other way and copies a Properties set read back from the store into the
 * object.
 */
package com.calvodex.opmanager.server.sdn;

import com.adventnet.management.transaction.PreparedStatementWrapper;
import com.adventnet.me.opmanager.server.util.LogicalGroupObject;
import com.adventnet.nms.store.DBInterface;
import com.adventnet.nms.store.relational.RelationalAPI;
import com.adventnet.nms.store.relational.RelationalManagedObject;
import com.adventnet.nms.store.relational.RelationalUtil;
import com.adventnet.nms.util.NmsLogMgr;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;
import java.util.Vector;

public class RelationalACITenantsObject extends RelationalManagedObject {

    /**
     * Shared by all instances: the first init call that finds this false prepares the statements,
     * and later calls return right after super.init.
     */
    static boolean initialized = false;
    /**
     * These hold the IDs returned by getPreparedStatementID; the statement itself is fetched again
     * with fetchPreparedStatement on each call.
     */
    static int psIDForGet;
    static int psIDForAdd;
    static int psIDForDelete;
    static int psIDForUpdate;


    public void init(RelationalAPI relapi) {
        // super.init runs for every instance before the early return, so only the statement
        // preparation is done once.
        super.init(relapi);
        if (initialized) {

            return;
        }

        String prepareSqlStringForGet = "select * from ACITenants where ( " + RelationalUtil.getAlias("name") + " = ? ) ";
        psIDForGet = relapi.getPreparedStatementID(prepareSqlStringForGet);

        // A positional insert with nine placeholders and no column list, so the bind order in
        // getStatementsForAdd (tenantId, name, tenantName, nameAlias, description, dName, uid,
        // aciId, healthScore) must follow the table's column order.
        String prepareSqlStringForAdd = "insert into ACITenants values (  ?, ?, ?, ?, ?, ?, ?, ?, ? )";
        psIDForAdd = relapi.getPreparedStatementID(prepareSqlStringForAdd);

        // Sets six columns and matches on name, so placeholder 7 is the key; this order fixes the
        // bind order in getStatementsForUpdate.
        String prepareSqlStringForUpdate = "update ACITenants set "
                + RelationalUtil.getAlias("tenantName") + " = ?,"
                + RelationalUtil.getAlias("description") + " = ?,"
                + RelationalUtil.getAlias("dName") + " = ?,"
                + RelationalUtil.getAlias("uid") + "=?,"
                + RelationalUtil.getAlias("nameAlias") + "=?,"
                + RelationalUtil.getAlias("healthScore") + "=?"
                + " where  " + RelationalUtil.getAlias("name") + " = ? ";
        psIDForUpdate = relapi.getPreparedStatementID(prepareSqlStringForUpdate);

        String prepareSqlStringForDelete = "delete from ACITenants where " + RelationalUtil.getAlias("name") + " = ? ";
        psIDForDelete = relapi.getPreparedStatementID(prepareSqlStringForDelete);

        initialized = true;
    }

    /**
     * Returns false and leaves obj unchanged when p is null or has no "name" entry; otherwise it
     * sets the name and stores the whole Properties object on obj.
     */
    public boolean fillProperties(DBInterface dbObj, Properties p) {

        ACITenantsObject obj = (ACITenantsObject) dbObj;

        if (p != null && p.get("name") != null) {

            obj.setName((String) p.get("name"));
            obj.setProperties(p);

            return true;
        } else {
            return false;
        }
    }

    /**
     * This override and the three fillCustomProperties overloads below only delegate to the
     * superclass.
     */
    public Vector getCustomStatements(DBInterface dbObj, String[] args) {

        return super.getCustomStatements(dbObj, args);
    }

    public void fillCustomProperties(DBInterface dbObj, ResultSet rs, String args) {
        super.fillCustomProperties(dbObj, rs, args);
    }

    public void fillCustomProperties(DBInterface dbObj, ResultSet rs, PreparedStatement prstmt) {
        super.fillCustomProperties(dbObj, rs, prstmt);
    }

    public void fillCustomProperties(DBInterface dbObj, ResultSet rs, int psget) {
        super.fillCustomProperties(dbObj, rs, psget);
    }


    /**
     * args[0] is the tenant name bound to the where clause; if the wrapper holds no
     * PreparedStatement, the superclass Vector comes back without this statement.
     */
    public Vector getStatementsForGet(String[] args) {
        Vector v = super.getStatementsForGet(args);
        PreparedStatementWrapper ps = null;

        ps = relapi.fetchPreparedStatement(psIDForGet);

        PreparedStatement preparedStatementForGet = ps.getPreparedStatement();

        if (preparedStatementForGet != null) {
            try {
                preparedStatementForGet.setString(1, args[0]);
                v.addElement(ps);
            } catch (SQLException sqle) {
                // On a bind failure the error is logged and the statement is left out, so the
                // caller still gets a Vector.
                NmsLogMgr.TOPOERR.fail("Exception setting prepared statement for ACITenantsObject " + args[0] + ":", sqle);
            }
        }

        return v;
    }

    public Vector getStatementsForAdd(DBInterface dbObj) {

        ACITenantsObject obj = (ACITenantsObject) dbObj;

        Vector v = super.getStatementsForAdd(dbObj);
        PreparedStatementWrapper ps = null;

        ps = relapi.fetchPreparedStatement(psIDForAdd);

        PreparedStatement preparedStatementForAdd = ps.getPreparedStatement();

        if (preparedStatementForAdd != null) {
            Properties p = obj.getProperties();
            try {
                // p.get(...) + "" turns any stored type into text before parsing; a missing key
                // becomes "null", and parseLong then throws NumberFormatException, which this
                // SQLException catch does not handle.
                preparedStatementForAdd.setLong(1, Long.parseLong(p.get("tenantId") + ""));
                preparedStatementForAdd.setString(2, db2str(p.getProperty("name")));
                preparedStatementForAdd.setString(3, db2str(p.getProperty("tenantName")));
                preparedStatementForAdd.setString(4, db2str(p.getProperty("nameAlias")));
                preparedStatementForAdd.setString(5, db2str(p.getProperty("description")));
                preparedStatementForAdd.setString(6, db2str(p.getProperty("dName")));
                preparedStatementForAdd.setString(7, db2str(p.getProperty("uid")));
                preparedStatementForAdd.setLong(8, Long.parseLong(p.get("aciId") + ""));
                // healthScore is parsed as an int and widened for setLong, so "95" binds as 95L,
                // and a value outside the int range throws.
                preparedStatementForAdd.setLong(9, Integer.parseInt(p.get("healthScore") + ""));
                v.addElement(ps);
            } catch (SQLException sqle) {
                NmsLogMgr.TOPOERR.fail("Exception setting preparedStatement for ACITenantsObject :", sqle);
            }
        }

        return v;
    }

    public Vector getStatementsForUpdate(DBInterface dbObj) {

        ACITenantsObject obj = (ACITenantsObject) dbObj;

        Vector v = super.getStatementsForUpdate(dbObj);
        PreparedStatementWrapper ps = null;

        ps = relapi.fetchPreparedStatement(psIDForUpdate);

        PreparedStatement preparedStatementForUpdate = ps.getPreparedStatement();

        if (preparedStatementForUpdate != null) {
            Properties p = obj.getProperties();
            try {
                // nameAlias is bound fifth here, not fourth as in the insert, to match the SET
                // clause order built in init.
                preparedStatementForUpdate.setString(1, db2str(p.getProperty("tenantName")));
                preparedStatementForUpdate.setString(2, db2str(p.getProperty("description")));
                preparedStatementForUpdate.setString(3, db2str(p.getProperty("dName")));
                preparedStatementForUpdate.setString(4, db2str(p.getProperty("uid")));
                preparedStatementForUpdate.setString(5, db2str(p.getProperty("nameAlias")));
                preparedStatementForUpdate.setLong(6, Integer.parseInt(p.get("healthScore") + ""));
                // The name is bound last because it fills the where placeholder, not a SET column.
                preparedStatementForUpdate.setString(7, db2str(p.getProperty("name")));
                v.addElement(ps);
            } catch (SQLException sqle) {
                NmsLogMgr.TOPOERR.fail("Exception setting preparedStatement for ACITenantsObject :", sqle);
            }
        }
        return v;
    }

    public Vector getStatementsForDelete(DBInterface dbObj) {

        LogicalGroupObject obj = (LogicalGroupObject) dbObj;
        Vector v = super.getStatementsForDelete(dbObj);
        PreparedStatementWrapper ps = null;

        ps = relapi.fetchPreparedStatement(psIDForDelete);

        PreparedStatement preparedStatementForDelete = ps.getPreparedStatement();

        if (preparedStatementForDelete != null) {
            obj.getProperties();
            try {
                // The row is chosen only by the object's name, which is bound to the single
                // placeholder.
                preparedStatementForDelete.setString(1, db2str(obj.getName()));
                v.addElement(ps);
            } catch (SQLException sqle) {
                NmsLogMgr.TOPOERR.fail("Exception setting preparedStatement for ACITenantsObject :", sqle);
            }
        }
        return v;
    }
}
