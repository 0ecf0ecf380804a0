/*
 * Holds report metadata in one shared HashMap keyed by report id, inside an instance created on
 * the first getInstance call. ReportsDataHelper fills and updates it; reads return null both for
 * an absent id and when the map is empty.
 */
package com.adventnet.me.opmanager.server.report;

import java.util.HashMap;
import java.util.Map;

public class ReportsDataStore {
    private Map<Long, ReportData> reportsData = new HashMap();
    private static ReportsDataStore reportsDataStore;
    
    public static ReportsDataStore getInstance(){
        if(reportsDataStore==null){
            reportsDataStore=new ReportsDataStore();
        }
        return reportsDataStore;
    }
    
    /**
     * A null reportData is ignored; an id already present is overwritten.
     */
    public void setReportsData(Long id,ReportData reportData){
        if(reportData != null){
            reportsData.put(id,reportData);
        }
    }
    
    /**
     * Returns the live map, not a copy, so a caller's clear empties the cache; returns null when
     * the map is empty.
     */
    public Map<Long, ReportData> getReportsData(){
        if(reportsData!=null && !reportsData.isEmpty()){
            return reportsData;
        }
        return null;
    }
    
    public void removeReportsData(Long id){
        if(reportsData!=null && !reportsData.isEmpty()){
            if(reportsData.containsKey(id)){
                 reportsData.remove(id);
            }
        }
    }
    
    public ReportData getReportsData(Long id){
        if(reportsData!=null && !reportsData.isEmpty()){
            return reportsData.get(id);
        }
        return null;
    }
    
}
