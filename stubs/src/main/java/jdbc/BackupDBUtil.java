// Stand-in for the host's backup tool helper (jdbc.BackupDBUtil): the connection settings of a database_params.conf
// (dbServerName, driverName, url, userName, password, dbName), read with the program's DBParamsParser.
package jdbc;

import com.adventnet.opm.util.DBParamsParser;

import java.io.File;
import java.util.Properties;

public class BackupDBUtil
{
    private static final BackupDBUtil INSTANCE = new BackupDBUtil();

    public static BackupDBUtil getInstance()
    {
        return INSTANCE;
    }

    public Properties getDBProps(String paramsFile)
    {
        Properties props = new Properties();
        try {
            DBParamsParser params = DBParamsParser.getInstance(new File(paramsFile));
            String url = params.getURL();
            props.setProperty("url", url);
            props.setProperty("dbServerName", url.split(":")[1]);
            props.setProperty("dbName", url.substring(url.lastIndexOf('/') + 1));
            props.setProperty("driverName", params.getDriverName());
            props.setProperty("userName", params.getUserName());
            props.setProperty("password", params.getPassword() == null ? "" : params.getPassword());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return props;
    }
}
