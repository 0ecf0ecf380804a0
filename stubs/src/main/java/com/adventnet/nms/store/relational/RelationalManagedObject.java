// Stand-in for the host framework's relational mapping of a managed object (the base that the program's
// Relational*Object classes extend to store their own table). The host's ManagedObject columns are kept
// by the TopoAPI stand-in, so the base adds no statements of its own.
package com.adventnet.nms.store.relational;

import com.adventnet.nms.store.DBInterface;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Vector;

public class RelationalManagedObject
{
    protected RelationalAPI relapi = null;

    public void init(RelationalAPI relapi)
    {
        this.relapi = relapi;
    }

    public Vector getStatementsForGet(String[] args)
    {
        return new Vector();
    }

    public Vector getCustomStatements(DBInterface dbObj, String[] args)
    {
        return new Vector();
    }

    public void fillCustomProperties(DBInterface dbObj, ResultSet rs, String topologyModelName)
    {
    }

    public void fillCustomProperties(DBInterface dbObj, ResultSet rs, PreparedStatement prstmt)
    {
    }

    public void fillCustomProperties(DBInterface dbObj, ResultSet rs, int preparedStatementID)
    {
    }

    public Vector getStatementsForAdd(DBInterface dbObj)
    {
        return new Vector();
    }

    public Vector getStatementsForDelete(DBInterface dbObj)
    {
        return new Vector();
    }

    public Vector getStatementsForUpdate(DBInterface dbObj)
    {
        return new Vector();
    }

    /** The string as it is stored: null stays null. */
    protected String db2str(String value)
    {
        return value;
    }
}
