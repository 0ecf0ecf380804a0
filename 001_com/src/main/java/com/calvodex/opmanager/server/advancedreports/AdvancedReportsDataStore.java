/*
 * Keeps one shared, lazily created store of modules by module ID; every access is synchronized on
 * that single instance.
 */
package com.calvodex.opmanager.server.advancedreports;

import java.util.HashMap;
import java.util.Map;

/**
 * The advanced report modules read from the report builder configuration, by module ID.
 */
public class AdvancedReportsDataStore {

    private static AdvancedReportsDataStore dataStore = null;
    private Map<Integer, Module> modulesData = new HashMap<Integer, Module>();

    private AdvancedReportsDataStore() {
    }

    public static synchronized AdvancedReportsDataStore getInstance() {
        if (dataStore == null) {
            dataStore = new AdvancedReportsDataStore();
        }
        return dataStore;
    }

    /**
     * A module already stored under the same ID is replaced.
     */
    public synchronized void setModulesData(Integer moduleId, Module module) {
        modulesData.put(moduleId, module);
    }

    /**
     * Gives null when no module has this ID.
     */
    public synchronized Module getModuleData(int moduleId) {
        return modulesData.get(moduleId);
    }

    /**
     * Returns the store's own map, not a copy, so changes made through it change the store.
     */
    public synchronized Map<Integer, Module> getModulesData() {
        return modulesData;
    }
}
