package com.adventnet.me.opmanager.tools.confchanges;

import com.adventnet.nms.util.FileConstants;
import com.adventnet.opm.util.DBParamsParser;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;

/**
 * Opens a connection of its own to the server database, with the settings of
 * database_params.conf; the caller closes it.
 */
public class DBConnection {

    private static DBConnection instance = null;

    public static synchronized DBConnection getInstance() {
        if (instance == null) {
            instance = new DBConnection();
        }
        return instance;
    }

    public Connection getDatabaseConnection() throws Exception {
        DBParamsParser params = DBParamsParser.getInstance(new File(FileConstants.DBPARAMS_CONF));
        Class.forName(params.getDriverName());
        return DriverManager.getConnection(params.getURL(), params.getUserName(), params.getPassword());
    }
}
