// Stand-in for the host framework's Windows script executor (com.adventnet.nms.extranet.utils.server.WindowsScriptExecuter),
// which runs the monitoring VBScripts through cscript against a Windows device. Scripts run only on a Windows server;
// here every command answers with an error line, which the callers treat as no data from the device.
package com.adventnet.nms.extranet.utils.server;

import java.net.InetAddress;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class WindowsScriptExecuter
{
    public boolean isResourceLocalHost(String host)
    {
        if (host == null) {
            return false;
        }
        try {
            InetAddress addr = InetAddress.getByName(host);
            return addr.isLoopbackAddress() || addr.equals(InetAddress.getLocalHost())
                || host.equalsIgnoreCase(InetAddress.getLocalHost().getHostName())
                || host.equalsIgnoreCase(InetAddress.getLocalHost().getCanonicalHostName());
        } catch (Exception e) {
            return false;
        }
    }

    /** Each command's output by command name; errors, when a Vector, receives the error lines (else the commands' arguments). */
    public Hashtable executeCommands(String host, String userName, String password, Hashtable commands, Object errors)
    {
        Hashtable output = new Hashtable();
        Enumeration en = commands.keys();
        while (en.hasMoreElements()) {
            Object cmd = en.nextElement();
            String error = "Error: " + cmd + " not run on " + host + ": Windows scripts need a Windows server";
            output.put(cmd, error);
            if (errors instanceof Vector) {
                ((Vector) errors).add(error);
            }
        }
        return output;
    }

    public Hashtable executeCommands(String host, String userName, String password, Hashtable commands, Object errors, boolean collectStats, boolean simulated)
    {
        return executeCommands(host, userName, password, commands, errors);
    }
}
