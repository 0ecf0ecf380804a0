/*
 * Fetches the ServicesDefinition rows whose TYPE is "Exchange" or "ActiveDirectory", with one
 * DataAccess.get and a criteria on that column for each.
 */
package com.adventnet.me.opmanager.exchange;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;

/**
 * The Exchange and Active Directory service definitions (ServicesDefinition rows of those types).
 */
public class ConfigureExchangeMonitors {

    /**
     * The two methods differ only in the TYPE value they match.
     */
    public static DataObject getAllExchangeServiceDefinitions() throws DataAccessException {
        return DataAccess.get("ServicesDefinition", new Criteria(new Column("ServicesDefinition", "TYPE"), "Exchange", 0));
    }

    public static DataObject getAllADServiceDefinitions() throws DataAccessException {
        return DataAccess.get("ServicesDefinition", new Criteria(new Column("ServicesDefinition", "TYPE"), "ActiveDirectory", 0));
    }
}
