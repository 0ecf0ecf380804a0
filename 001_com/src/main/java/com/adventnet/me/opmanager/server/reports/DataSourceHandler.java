/*
 * Resolves a data source ID to a shared object. getDataSource and getWidgetDataSource each read
 * one row of their table by the given ID and pass its CLASSNAME to getInstanceOf. getInstanceOf
 * builds the class with its no-argument constructor the first time and returns the cached object
 * after that. Because the cache is keyed by class name, two IDs naming the same class share one
 * instance. The handler itself is a lazily created singleton.
 */
package com.adventnet.me.opmanager.server.reports;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.me.opmanager.server.widgets.WidgetDataSource;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Row;

import java.util.Hashtable;

/**
 * Finds the data source object of a report or a widget. A report definition names its data source
 * by the ID of a ReportDataSource row, a widget by the DATASOURCEID of a WidgetDataSource row; the
 * row gives the class, whose one instance is kept and handed out.
 */
public class DataSourceHandler {

    /**
     * Created on the first getInstance call; getInstance is synchronized so that concurrent first
     * calls see the same handler.
     */
    private static DataSourceHandler handler = null;

    /**
     * Maps class name to instance. getInstanceOf fills it and nothing removes entries, so each
     * data source lives as long as the handler.
     */
    private Hashtable<String, Object> dataSources = new Hashtable<String, Object>();

    private DataSourceHandler() {
    }

    public static synchronized DataSourceHandler getInstance() {
        if (handler == null) {
            handler = new DataSourceHandler();
        }
        return handler;
    }

    public ReportDataSource getDataSource(Object dataSourceID) throws DataAccessException {
        Row dsRow = DataAccess.get("ReportDataSource", new Criteria(new Column("ReportDataSource", "ID"), dataSourceID, 0)).getRow("ReportDataSource");
        // A missing row becomes a DataAccessException that names the ID, instead of a
        // NullPointerException on the get below.
        if (dsRow == null) {
            throw new DataAccessException("No report data source with ID " + dataSourceID);
        }
        // If the named class is not a ReportDataSource, the cast throws ClassCastException after
        // the instance has already been cached.
        return (ReportDataSource) getInstanceOf((String) dsRow.get("CLASSNAME"));
    }

    public WidgetDataSource getWidgetDataSource(Object dataSourceID) throws DataAccessException {
        Row dsRow = DataAccess.get("WidgetDataSource", new Criteria(new Column("WidgetDataSource", "DATASOURCEID"), dataSourceID, 0)).getRow("WidgetDataSource");
        if (dsRow == null) {
            throw new DataAccessException("No widget data source with ID " + dataSourceID);
        }
        return (WidgetDataSource) getInstanceOf((String) dsRow.get("CLASSNAME"));
    }

    private Object getInstanceOf(String className) throws DataAccessException {
        Object dataSource = dataSources.get(className);
        if (dataSource == null) {
            try {
                // Any failure here (unknown class, no no-argument constructor, a throwing
                // constructor) is logged and rethrown with its cause. Nothing is cached then, so a
                // later call tries again.
                dataSource = Class.forName(className).getDeclaredConstructor().newInstance();
            } catch (Exception e) {
                OpManagerLogger.printErr(4, "Cannot create the data source " + className, e);
                throw new DataAccessException("Cannot create the data source " + className, e);
            }
            dataSources.put(className, dataSource);
        }
        return dataSource;
    }
}
