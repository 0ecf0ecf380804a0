package com.calvodex.opmanager.vservers.vmware;

// Interface which needs to be implemented by all observer intrested to know about
// agent version change
public interface VIVersionChangeObserver {
    /**
     * Called outside the manager's lock, with the agent's DNS name and its old and new version
     * strings.
     */
    public void updateVersion(String agentDNS, String oldVersion, String newVersion);
}
