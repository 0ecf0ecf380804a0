// Stand-in for the host's schema tool: creates the tables of conf/schema.sql on the server's database
// (CREATE TABLE IF NOT EXISTS: tables already there stay as they are).
package jdbc;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.nms.util.PureUtils;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

public class CreateSchema
{
    private final List<Connection> connections = new ArrayList<Connection>();

    // args: "NMS_HOME", the server home.
    public void init(String[] args) throws Exception
    {
        File schema = new File(PureUtils.confDir, "schema.sql");
        String sql = new String(Files.readAllBytes(schema.toPath()), "UTF-8").replaceAll("(?m)^--.*$", "");
        Connection c = RelationalAPI.getInstance().getConnection();
        connections.add(c);
        try (Statement st = c.createStatement())
        {
            for (String stmt : sql.split(";\\s*\\n"))
            {
                if (!stmt.trim().isEmpty())
                {
                    st.execute(stmt);
                }
            }
        }
    }

    public void closeAllConnections()
    {
        for (Connection c : connections)
        {
            try
            {
                c.close();
            }
            catch (Exception e)
            {
                // already closed
            }
        }
        connections.clear();
    }
}
