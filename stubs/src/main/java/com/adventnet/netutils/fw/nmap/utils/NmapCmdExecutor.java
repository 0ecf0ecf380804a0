// Stand-in for the address-management add-on's nmap runner (com.adventnet.netutils, a sibling product):
// runs the nmap command line as given and waits for it; its output goes to the log.
package com.adventnet.netutils.fw.nmap.utils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Arrays;

public class NmapCmdExecutor
{
    public NmapCmdExecutor()
    {
    }

    /** Runs the command (program and arguments separated by blanks); returns its exit code, -1 when it cannot start. */
    public int runNmapCommand(String command)
    {
        Process process = null;
        try
        {
            ProcessBuilder pb = new ProcessBuilder(Arrays.asList(command.trim().split("\\s+")));
            pb.redirectErrorStream(true);
            process = pb.start();
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            while ((line = reader.readLine()) != null)
            {
                System.out.println("nmap: " + line);
            }
            return process.waitFor();
        }
        catch (Exception e)
        {
            System.err.println("NmapCmdExecutor: cannot run " + command + ": " + e);
            return -1;
        }
        finally
        {
            if (process != null)
            {
                process.destroy();
            }
        }
    }
}
