// Stand-in for the host persistence layer's StandAlonePersistence: opens the server's database from a
// command-line tool, outside the running server. The database is the one of conf/database_params.conf;
// when the server's tables are not there yet, conf/schema.sql is applied and the run counts as a cold start.
package com.adventnet.persistence;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.PureUtils;
import com.adventnet.opm.util.DBParamsParser;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.logging.Logger;

public class StandAlonePersistence
{
    private static final Logger LOG = Logger.getLogger("StandAlonePersistence");
    protected String serverHome;

    public void startDB() throws Exception
    {
        DBParamsParser params = DBParamsParser.getInstance(new File(FileConstants.DBPARAMS_CONF));
        RelationalAPI.configure(params.getURL(), params.getUserName(), params.getPassword());
        try (Connection c = RelationalAPI.getInstance().getConnection(); Statement st = c.createStatement()) {
            boolean exists;
            try (ResultSet rs = c.getMetaData().getTables(null, null, "aaalogin", null)) {
                exists = rs.next();
            }
            if (!exists) {
                String sql = new String(Files.readAllBytes(new File(PureUtils.confDir, "schema.sql").toPath()), "UTF-8")
                        .replaceAll("(?m)^--.*$", "");
                for (String stmt : sql.split(";\\s*\\n")) {
                    if (!stmt.trim().isEmpty()) {
                        st.execute(stmt);
                    }
                }
                PersistenceInitializer.coldStart = true;
            }
        }
        LOG.info("Database " + params.getURL() + " opened");
    }

    public void loadModule(String module)
    {
        LOG.info("Module " + module + " loaded");
    }

    public void populateServerStatus()
    {
    }

    public void stopDB()
    {
        RelationalAPI.configure(RelationalAPI.getURL(), RelationalAPI.getUser(), RelationalAPI.getPassword());
    }
}
