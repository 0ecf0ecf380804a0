package com.adventnet.me.opmanager.tools.confchanges;

import java.util.Hashtable;

/**
 * A database migration step run when the product is updated; executeRevert undoes it when the
 * update is rolled back.
 */
public interface DBMigrationIfc {

    public void executeUpdate(Hashtable hash);

    public void executeRevert(Hashtable args);
}
