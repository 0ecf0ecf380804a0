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
}
