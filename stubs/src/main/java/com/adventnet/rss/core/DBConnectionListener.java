// Stand-in for the RSS feed framework's database connection source (sibling product library).
package com.adventnet.rss.core;

import java.sql.Connection;
import java.sql.SQLException;

public interface DBConnectionListener {

    Connection getConnection() throws SQLException;
}
