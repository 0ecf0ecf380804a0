// Stand-in for the mediation library's IP SLA reaction: the reacted value, its falling and rising
// thresholds and the threshold type.
package com.adventnet.wifi.mediation.beans;

public class IpslaReactionConfigBean
{
    private final int reactVar;
    private int fallingThreshold;
    private int risingThreshold;
    private int thresholdType;
    private Object thresholdArgs;

    public IpslaReactionConfigBean(int reactVar)
    {
        this.reactVar = reactVar;
    }

    public int getReactVar() { return reactVar; }
    public void setFallingThreshold(int fallingThreshold) { this.fallingThreshold = fallingThreshold; }
    public void setRisingThreshold(int risingThreshold) { this.risingThreshold = risingThreshold; }
    public void setThresholdType(int thresholdType, Object args)
    {
        this.thresholdType = thresholdType;
        this.thresholdArgs = args;
    }
}
