package com.adventnet.me.opmanager.operations.util;

import jdbc.BackupDBUtil;
import jdbc.CreateWebNmsDB;

import java.io.File;
import java.util.Properties;

/**
 * The database steps run after an install or restore: the connection settings of the server at a home
 * folder (conf/database_params.conf) and starting its database.
 */
public class PostInvocationUtil {

    private static PostInvocationUtil util = null;

    public static synchronized PostInvocationUtil getInstance() {
        if (util == null) {
            util = new PostInvocationUtil();
        }
        return util;
    }

    public Properties getDBConnectionProps(String home) {
        return BackupDBUtil.getInstance().getDBProps(home + File.separator + "conf" + File.separator + "database_params.conf");
    }

    /** Starts the database of the server at home; throws when it cannot be reached. */
    public void startDBConnection(String home) throws Exception {
        Properties props = getDBConnectionProps(home);
        CreateWebNmsDB.main(new String[] {"NMS_HOME", home, "URL", props.getProperty("url"), "CREATE_DB", "false", "EXIT", "false"});
        if (!CreateWebNmsDB.isDemonstarted) {
            throw new Exception("DB not started");
        }
    }
}
