package com.adventnet.me.opmanager.server;

import java.util.Properties;

/**
 * Filter action that runs a command. Absent keys leave the current field values unchanged.
 */
public class FilterCommand extends FilterAction {

    private String command = "";
    private boolean append = false;
    private boolean errappend = false;
    /**
     * Its getProperties omits the timeout key while the value is -1, so a round trip keeps it at
     * -1.
     */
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
       
       key = props.getProperty("append","false");
       // The default "false" means this check is always true. Any text other than "true", ignoring
       // case, gives false.
       if (key != null)
           this.append = new Boolean(key.trim());
       
       key= props.getProperty("errappend","false");
       if (key != null) 
           this.errappend = (new Boolean(key.trim()));
       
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
        if (timeout != -1) 
            props.setProperty("timeout",""+timeout);
        return props;
    }
    
    public String toString() {
        return name;
    }
}
