// Stand-in for the flow-analysis product's installer helper (com.adventnet.netflow.dbutils.NFInstallUtil), the
// superclass of the installer tool: writes the install-time settings it is given (NAME=VALUE arguments) into
// the server's conf folder and checks that ports can be bound.
package com.adventnet.netflow.dbutils;

import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.PureUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.util.Properties;

public class NFInstallUtil
{
    public static final int SET_PORT_PROTO = 2;
    public static final int SET_COLL_CONFIG = 3;

    // args[0] is the action; 2: protocol then NAME=VALUE ports (conf/port.properties);
    // 3: NAME=VALUE collector settings (conf/collector.properties).
    public static void main(String[] args)
    {
        int action = Integer.parseInt(args[0]);
        String fileName = action == SET_PORT_PROTO ? FileConstants.PORT_PROPERTIES : FileConstants.CONF_DIR + "collector.properties";
        Properties props = new Properties();
        File file = new File(fileName);
        try
        {
            if (file.exists())
            {
                FileInputStream in = new FileInputStream(file);
                props.load(in);
                in.close();
            }
            for (int i = 1; i < args.length; i++)
            {
                int eq = args[i].indexOf('=');
                if (eq > 0)
                {
                    props.setProperty(args[i].substring(0, eq), args[i].substring(eq + 1));
                }
                else if (action == SET_PORT_PROTO)
                {
                    props.setProperty("PROTOCOL", args[i]);
                }
            }
            file.getParentFile().mkdirs();
            FileOutputStream out = new FileOutputStream(file);
            props.store(out, "Install settings");
            out.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    // args[1]: comma-separated ports. 0 when every port can be bound, 1 when one is in use, 3 when one is out of range.
    public static int isPortUsable(String[] args)
    {
        for (String p : args[1].split(","))
        {
            if (p.length() == 0)
            {
                continue;
            }
            int port = Integer.parseInt(p);
            if (port < 1 || port > 65535)
            {
                return 3;
            }
            try
            {
                ServerSocket socket = new ServerSocket(port);
                socket.close();
            }
            catch (Exception e)
            {
                return 1;
            }
        }
        return 0;
    }

    // The jar holding the host's password coding (false) or the flow product's (true).
    public static String getEncDecFile(boolean isnfapass)
    {
        return PureUtils.rootDir + File.separator + "lib" + File.separator + (isnfapass ? "nfa.jar" : "AdventNetFramework.jar");
    }
}
