package com.adventnet.me.opmanager.mssql;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;

/**
 * The MS SQL service definitions (ServicesDefinition rows of that type).
 */
public class MSSQLMonitoringUtil {

    public static DataObject getAllMSSQLServiceDefinitions() throws DataAccessException {
        return DataAccess.get("ServicesDefinition", new Criteria(new Column("ServicesDefinition", "TYPE"), "MSSQL", 0));
    }

    /** The MS SQL monitor modules (of the graphs in MSSQLGRAPHS): module name to the name it is shown under. */
    public static java.util.Properties getMSSQLModulesAndDispNamesAsProps() {
        return com.adventnet.me.opmanager.server.util.CustomGraphInfoParser.getInstance().getModulesAndDispNames("MSSQLGRAPHS");
    }
}
