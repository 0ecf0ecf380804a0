// Stand-in for the host framework's start-up checks: the database it needs must answer.
package com.adventnet.start.checks;

import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;

public class StartupCheckHandler
{
    private static final StartupCheckHandler instance = new StartupCheckHandler();

    public static StartupCheckHandler getInstance()
    {
        return instance;
    }

    public void doPreCheck() throws Exception
    {
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            if (!c.isValid(5)) {
                throw new Exception("Database is not reachable");
            }
        }
    }

    public void doDBMemoryCheck() throws Exception
    {
        doPreCheck();
    }

    public void doPreStandbyStartupCheck() throws Exception
    {
        doPreCheck();
    }
}
