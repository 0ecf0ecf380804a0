// Stand-in for the RSS feed framework's database adaptor (sibling product library): holds the JDBC connection.
package com.adventnet.rss.db;

import java.sql.Connection;

public class DBAdaptor {

    private Connection connection;

    public DBAdaptor(Connection connection) {
        this.connection = connection;
    }

    public Connection getConnection() {
        return connection;
    }
}
