/*
 * Managed object that carries a data center's name plus its power, temperature and
 * unmanaged-equipment power figures, on top of the base object's state. Its property conversion
 * moves these values in and out of the plain Properties form, with the numbers held as decimal
 * strings.
 */
package com.calvodex.opmanager.server.datacenter;

import com.adventnet.nms.topodb.ManagedObject;

import java.util.Properties;

public class DataCenterObject extends ManagedObject {     
    private Long dataCenterId;
    private String dataCenterName;
    private Long powerCapacity;
    private Long temperatureCapacity;
    private Long unManageEqPower;
    
    public void setDataCenterId(Long dataCenterId) {
        this.dataCenterId=dataCenterId;
    }
    
    public Long getDataCenterId() {
        return this.dataCenterId;
    }

    public void setDataCenterName(String dataCenterName) {
        this.dataCenterName=dataCenterName;
    }
    
    public String getDataCenterName() {
        return this.dataCenterName;
    }

    public void setPowerCapacity(Long powerCapacity) {
        this.powerCapacity=powerCapacity;
    }
    
    public Long getPowerCapacity() {
        return this.powerCapacity;
    }

    public void setTemperatureCapacity(Long temperatureCapacity) {
        this.temperatureCapacity=temperatureCapacity;
    }
    
    public Long getTemperatureCapacity() {
        return this.temperatureCapacity;
    }
    
    public void setUnManageEqPower(Long unManageEqPower) {
        this.unManageEqPower=unManageEqPower;
    }
    
    public Long getUnManageEqPower() {
        return this.unManageEqPower;
    }
    
    /**
     * Starts from the base properties, then overrides name with dataCenterName and adds each
     * non-null number as a string, e.g. powerCapacity 1500 becomes "1500". Null fields leave any
     * base value in place.
     */
    @Override
    public Properties getProperties() {
        Properties props=super.getProperties();
        if(this.dataCenterName!=null)
            props.put("name",this.dataCenterName);
        if(this.powerCapacity!=null)
            props.put("powerCapacity",this.powerCapacity+"");
        if(this.temperatureCapacity!=null)
            props.put("temperatureCapacity",this.temperatureCapacity+"");
        if(this.unManageEqPower!=null)
            props.put("unManageEqPower",this.unManageEqPower+"");
        return props;
    }
    
    /**
     * The name is copied but left in props, so the base class also receives it. The three numeric
     * keys are parsed with Long.parseLong and removed from the caller's Properties before the base
     * call. A non-numeric value throws NumberFormatException before the base class is updated.
     */
    @Override
    public void setProperties(Properties props) {
        String propName = null;
        if( (propName = props.getProperty("name")) != null ) {
            this.dataCenterName = propName;
        }
        if( (propName = props.getProperty("powerCapacity")) != null ) {
            this.powerCapacity = Long.parseLong(propName);
            props.remove("powerCapacity");
        }
        if( (propName = props.getProperty("temperatureCapacity")) != null ) {
            this.temperatureCapacity = Long.parseLong(propName);
            props.remove("temperatureCapacity");
        }
        if( (propName = props.getProperty("unManageEqPower")) != null ) {
            this.unManageEqPower = Long.parseLong(propName);
            props.remove("unManageEqPower");
        }
        super.setProperties(props);
    }
    
}
