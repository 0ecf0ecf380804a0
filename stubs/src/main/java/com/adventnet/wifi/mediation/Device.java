// Stand-in for the mediation library's managed device: its address, type and model, and the SNMP
// credentials to reach it.
package com.adventnet.wifi.mediation;

public class Device
{
    private final String address;
    private final int type;
    private final int model;
    private SNMPCredentials credentials;

    public Device(String address, int type, int model)
    {
        this.address = address;
        this.type = type;
        this.model = model;
    }

    public String getAddress() { return address; }
    public int getType() { return type; }
    public int getModel() { return model; }
    public SNMPCredentials getSNMPCredentials() { return credentials; }
    public void setSNMPCredentials(SNMPCredentials credentials) { this.credentials = credentials; }
}
