/*
 * A notification action that runs a shell command for an alarm. Its command, append flags and
 * timeout are stored as Properties. When triggered, it fills in the alarm's $variables, runs the
 * command and drains its output and error streams on background threads. It then appends whichever
 * streams are enabled to the alarm's notes.
 */
package com.adventnet.me.opmanager.server;

import com.adventnet.nms.alertdb.Alert;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

public class FilterCommand extends FilterAction {

    private String command = "";
    private boolean append = false;
    private boolean errappend = false;
    private int timeout = -1;             // -1 when no timeout is given
    
    public FilterCommand() {
        super();
    }
    
    public void setProperties(Properties props) {
       String key = props.getProperty("name");
       if (key != null)
           this.name = key;
       
       key = props.getProperty("command");
       if(key != null)
           this.command = key;
       
       // Only "true" in any case, after trimming, gives true; a missing key defaults to "false".
       key = props.getProperty("append","false");
       if (key != null)
           this.append = new Boolean(key.trim());
       
       key= props.getProperty("errappend","false");
       if (key != null) 
           this.errappend = (new Boolean(key.trim()));
       
       // Seconds; a non-numeric value throws NumberFormatException out to the caller.
       key = props.getProperty("timeout");
       if (key != null) 
           this.timeout = Integer.parseInt(key);
    }
    
    public Properties getProperties() {
        Properties props = new Properties();
        if (name != null)
            props.setProperty("name",this.name);
        if (command != null)
            props.setProperty("command",this.command);
        props.setProperty("append",Boolean.toString(append));
        props.setProperty("errappend",Boolean.toString(errappend));
        // -1 is left out, so reading the properties back restores "no timeout".
        if (timeout != -1) 
            props.setProperty("timeout",""+timeout);
        return props;
    }
    
    public String toString() {
        return name;
    }

    /**
     * Runs the command, with the alarm's $variables filled in, through the system shell; waits at
     * most timeout seconds when one is set. Its output is appended to the alarm's notes when append
     * is set, its error output when errappend is set; a failure to run it is written into the notes.
     */
    @Override
    public Alert runAction(Alert alt) {
        String cmd = parseStr(command, alt);
        try {
            boolean windows = System.getProperty("os.name").toLowerCase().startsWith("win");
            // Passing the whole string to cmd /c or sh -c lets the shell interpret pipes,
            // redirects and quoting in the configured command.
            Process p = new ProcessBuilder(windows ? new String[] {"cmd", "/c", cmd} : new String[] {"sh", "-c", cmd}).start();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ByteArrayOutputStream err = new ByteArrayOutputStream();
            // Both streams are drained while the process runs, so it cannot stall on a full pipe
            // buffer during waitFor.
            Thread o = copy(p.getInputStream(), out);
            Thread e = copy(p.getErrorStream(), err);
            if (timeout != -1) {
                // A command still running after timeout seconds is killed; whatever output was
                // already copied is still used.
                if (!p.waitFor(timeout, TimeUnit.SECONDS)) {
                    p.destroyForcibly();
                }
            } else {
                p.waitFor();
            }
            o.join(1000);
            e.join(1000);
            StringBuilder notes = new StringBuilder(alt.getNotes() == null ? "" : alt.getNotes());
            // Notes "link down" with output "ok\n" become "link down\nok".
            if (append && out.size() > 0) {
                notes.append(notes.length() > 0 ? "\n" : "").append(out.toString().trim());
            }
            if (errappend && err.size() > 0) {
                notes.append(notes.length() > 0 ? "\n" : "").append(err.toString().trim());
            }
            if (append || errappend) {
                alt.setNotes(notes.toString());
            }
        } catch (Exception ex) {
            addErrorLog(alt, ex);
        }
        return alt;
    }

    /**
     * The daemon thread cannot keep the JVM alive if the stream never closes.
     */
    private static Thread copy(InputStream in, ByteArrayOutputStream to) {
        Thread t = new Thread(() -> {
            try {
                in.transferTo(to);
            } catch (Exception ignored) {
                // the process ended
            }
        });
        t.setDaemon(true);
        t.start();
        return t;
    }
}
