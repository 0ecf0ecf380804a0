package com.adventnet.me.opmanager.server;

import com.adventnet.nms.alertdb.Alert;
import com.adventnet.nms.eventdb.Event;

import java.util.Properties;

/**
 * Event filter action with a name, a suppress-all flag and a suppression interval, stored as
 * string properties.
 */
public class FilterAction {

    public String name = "action";
    public boolean isTemplate = false;
    private String triggerType = "";
    private boolean suppressAll = true;
    private int suppressInt = 0;
    
    public FilterAction() { }
    
    public Properties getProperties() {
        Properties props = new Properties();
        if (name != null)
            props.setProperty("name", name);
        props.setProperty("suppressAll", Boolean.toString(suppressAll));
        props.setProperty("suppressInt", ""+suppressInt);
        return props;
    }
    
    public void setProperties(Properties props) {
        // A missing name becomes the empty string, unlike FilterCommand, which keeps the current
        // name.
        String name = props.getProperty("name","");
        this.name = name;
        String boolStr = props.getProperty("suppressAll","true");
        this.suppressAll = Boolean.parseBoolean(boolStr);
        String supIntStr = props.getProperty("suppressInt","0");
        // A non-numeric suppressInt throws NumberFormatException before suppressAll is applied.
        this.suppressInt = Integer.parseInt(supIntStr);
        if (this.suppressAll)
            this.suppressInt = 0 ;  //need to suppress all events unconditionally
    }
    
    public String toString() {
        return name;
    }

    /** What set the action off this time (a delayed or repeated run, or "" for the alarm itself). */
    public void setTriggerType(String triggerType) {
        this.triggerType = triggerType;
    }

    public String getTriggerType() {
        return triggerType;
    }

    /** An event passes an action that does nothing with events unchanged. */
    public Event runAction(Event evt) {
        return evt;
    }

    /** An alarm passes an action that does nothing with alarms unchanged. */
    public Alert runAction(Alert alt) {
        return alt;
    }
    
  
}
