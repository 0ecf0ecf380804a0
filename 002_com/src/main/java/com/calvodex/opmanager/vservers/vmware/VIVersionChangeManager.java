/*
 * Keeps one shared registry of observers and tells each of them when an agent's version changes.
 * Registration, removal and clearing are synchronized on the single instance. Notification calls
 * each observer's updateVersion with the agent DNS name and the old and new versions.
 */
package com.calvodex.opmanager.vservers.vmware;

import java.util.ArrayList;
import java.util.List;

// Singleton class to manage the observers.
public class VIVersionChangeManager {
    
    private ArrayList<VIVersionChangeObserver> viVersionChangeObservers = new ArrayList<VIVersionChangeObserver>();
    
    private static VIVersionChangeManager instance;
    public synchronized static VIVersionChangeManager getInstance(){
        if(instance == null)
            instance = new VIVersionChangeManager();
        return instance;
    }
    
    private VIVersionChangeManager (){}
    
    public synchronized void addVIVersionChangeObserver(VIVersionChangeObserver interested){
        // A duplicate, by equals, is ignored, so each observer is called once per notification.
        if(viVersionChangeObservers.contains(interested)) return;
        viVersionChangeObservers.add(interested);
    }
    
    public synchronized void deleteAllObservers(){
        viVersionChangeObservers.clear();
    }
    
    public synchronized void deleteVIVersionChangeObserver(VIVersionChangeObserver interested){
        viVersionChangeObservers.remove(interested);
    }

    public void notifyVersionChangeObservers(String agentDNS, String oldversion, String newVersion) {
        List<VIVersionChangeObserver> list =null;
        synchronized (this){
            // Observers are called on a snapshot outside the lock, so a callback may add or remove
            // observers without disturbing this loop.
            list =(List<VIVersionChangeObserver>)viVersionChangeObservers.clone();
        }
        for (VIVersionChangeObserver observer : list)  {
                observer.updateVersion(agentDNS, oldversion,newVersion);
        }
    }
}
