// Stand-in for the host's database starter (jdbc.CreateWebNmsDB): the database server here is started by the
// machine, so "starting" it is reaching it at the URL given (args: NAME VALUE pairs, "URL" among them).
package jdbc;

import java.sql.Connection;
import java.sql.DriverManager;

public class CreateWebNmsDB
{
    public static boolean isDemonstarted = false;

    public static void main(String[] args) throws Exception
    {
        String url = null;
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (args[i].equals("URL")) {
                url = args[i + 1];
            }
        }
        try (Connection c = DriverManager.getConnection(url, "postgres", null)) {
            isDemonstarted = true;
        } catch (Exception e) {
            isDemonstarted = false;
        }
    }
}
