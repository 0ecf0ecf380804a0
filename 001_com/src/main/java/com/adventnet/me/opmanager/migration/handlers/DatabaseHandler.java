package com.adventnet.me.opmanager.migration.handlers;

import com.adventnet.db.persistence.metadata.DataDictionary;

/**
 * Moves the rows of a table between the database and a data file, in the format of one database
 * kind (PostgreSQL copy, MSSQL bulk copy).
 */
public interface DatabaseHandler {

    void setDataDictionary(DataDictionary dd);

    /** Loads the data file into the table; false when it could not. */
    boolean readFile(String table, String dataFile);

    /** Writes the table's rows into the data file; false when it could not. */
    boolean createFile(String table, String dataFileName);
}
