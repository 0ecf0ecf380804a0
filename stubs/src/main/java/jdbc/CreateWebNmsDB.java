// Stand-in for the host's database starter (jdbc.CreateWebNmsDB): the database server here is started by the
// machine, so "starting" it is reaching it at the URL given with the account of NMS_HOME's conf/database_params.conf
// (args: NAME VALUE pairs, "NMS_HOME" and "URL" among them).
package jdbc;

import com.adventnet.opm.util.DBParamsParser;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;

public class CreateWebNmsDB
{
    public static boolean isDemonstarted = false;

    public static void main(String[] args) throws Exception
    {
        String url = null;
        String home = null;
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (args[i].equals("URL")) {
                url = args[i + 1];
            } else if (args[i].equals("NMS_HOME")) {
                home = args[i + 1];
            }
        }
        try {
            DBParamsParser params = DBParamsParser.getInstance(new File(home, "conf" + File.separator + "database_params.conf"));
            Connection c = DriverManager.getConnection(url, params.getUserName(), params.getPassword());
            c.close();
            isDemonstarted = true;
        } catch (Exception e) {
            isDemonstarted = false;
        }
    }
}
