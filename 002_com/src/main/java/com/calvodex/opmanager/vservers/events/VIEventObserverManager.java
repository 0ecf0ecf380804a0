/*
 * Singleton registry that pairs each VI event observer with a group name and passes published
 * events to them. Add and delete synchronize on the manager; the single-event publish copies the
 * lists under that lock, and both publish methods call observers on copies.
 */
package com.calvodex.opmanager.vservers.events;

import com.adventnet.me.opmanager.utils.OpManagerLogger;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Event manager - Manager to register interested events.
 *
 */
public class VIEventObserverManager {

    /**
     * Parallel lists: entry i of viEventGroup is the group of observer i, and every add and remove
     * changes both at the same index.
     */
    private ArrayList<VIEventObserver> viEventObservers = new ArrayList<VIEventObserver>();
    private ArrayList<String> viEventGroup = new ArrayList<String>();

    private static VIEventObserverManager handle;

    private VIEventObserverManager(){
        
    }
    
    public static VIEventObserverManager getInstance(){
        if(handle == null){
            handle = new VIEventObserverManager();
        }
        return handle;
    }
    
    public synchronized void addVIEventObserver(VIEventObserver observer){
        // Observers registered without a group are stored under the group ALL.
        addVIEventObserver(observer, "ALL");
    }
    
    public synchronized void addVIEventObserver(VIEventObserver observer, String group){
        // A repeat registration, judged by equals, is ignored and the first group is kept.
        if(viEventObservers.contains(observer)){
            return;
        }
        viEventObservers.add(observer);
        viEventGroup.add(group);
    }
    
    public synchronized void deleteAllObservers(){
        viEventObservers.clear();
        viEventGroup.clear();
    }
    
    public synchronized void deleteVIEventObserver(VIEventObserver observer){        
        int index = viEventObservers.indexOf(observer);
        if(index >= 0){
            viEventObservers.remove(index);
            viEventGroup.remove(index);
        }
    }


   /**
    * publishes the given event on the given HashMap
    * 
    * @param eventsList List of HashMaps
    */
    public void publishVIEvent(ArrayList eventsList){

        ArrayList<VIEventObserver> observerList = (ArrayList<VIEventObserver>)viEventObservers.clone();
        ArrayList<String> groupList = (ArrayList)viEventGroup.clone();
        int count = groupList.size();
        // Every registered observer receives the batch, whatever its group; the count from the
        // group copy matches the observer copy because the lists are kept parallel.
        for(int i=0;i<count;i++){
                observerList.get(i).viEventUpdate(eventsList);
        }
    }

    /**
     * publishes the given event on the given HashMap
     * 
     * @param viEventType VI Entity Name
     * @param eventDetails Event properties in HashMap
     */
    public void publishVIEvent(String viEventType, HashMap eventDetails){

        OpManagerLogger.printLog(4,"[vimonitor.info] going to publish event "+viEventType+" details : "+eventDetails);        
        ArrayList<VIEventObserver> observerList;
        ArrayList<String> groupList;
        
        // Copies both lists under the lock so they match each other, then runs the callbacks
        // outside it so observers can register or unregister during a callback.
        synchronized(this){
            observerList = (ArrayList<VIEventObserver>)viEventObservers.clone();
            groupList = (ArrayList)viEventGroup.clone();
        }

        int count = groupList.size();
        for(int i=0;i<count;i++){
                observerList.get(i).viEventUpdate(viEventType, eventDetails);
        }
    }
}
