/*
 * Reads and writes the device categories in CategoryDefinition and CategoryPollers, one prepared
 * statement a call on a connection from the pool. Most single-value reads go through getColumn,
 * which tells a missing row (null) from a SQL NULL value (""); the callers fall back to the
 * category itself, 600 seconds or null on either. Discovery filters and pollers are made by
 * reflection from the class names stored for a category and held in two Hashtables until
 * releaseResources empties them, so a changed class name takes effect only after that call. Write
 * failures are logged, not thrown, except in modifyPollProps.
 */
package com.adventnet.me.opmanager.server.category;

import com.adventnet.me.opmanager.server.poll.CategoryPoller;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.nms.topodb.FoundFilter;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * The device categories (CategoryDefinition): each with its parent category, its discovery filter
 * class, its status poll interval (seconds) and its category pollers (CategoryPollers). Filters
 * and pollers are made once a category and kept.
 */
public class CategoryHandler {

    private static CategoryHandler handler = null;

    /**
     * Seconds, so ten minutes; taken when POLLINTERVAL is missing, NULL or not a whole number.
     */
    private static final int DEFAULT_POLL_INTERVAL = 600;

    /**
     * Category name to its FoundFilter, filled by getDiscFilter; a category with no filter class,
     * or whose class fails to load, gets no entry and is read from the database again on each
     * call.
     */
    private Hashtable categoryVsFilter = new Hashtable();
    /**
     * Category name to its List of CategoryPoller, filled by getPollers; an entry is stored even
     * when the list is empty or the query failed, so those are not read again until
     * releaseResources.
     */
    private Hashtable categoryVsPollers = new Hashtable();

    private CategoryHandler() {
    }

    public static synchronized CategoryHandler getInstance() {
        if (handler == null) {
            handler = new CategoryHandler();
        }
        return handler;
    }

    /**
     * column is joined into the SQL text while category is bound as a parameter; all callers here
     * pass fixed column names. Gives null for no row or a failed query and "" for a SQL NULL, so a
     * caller can tell "no such category" from "no value set".
     */
    private String getColumn(String column, String category) {
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = ConnectionPool.getInstance().getConnection().prepareStatement("select " + column + " from CategoryDefinition where CATEGORYNAME=?");
            ps.setString(1, category);
            rs = ps.executeQuery();
            if (rs.next()) {
                String value = rs.getString(1);
                return value == null ? "" : value;
            }
        } catch (Exception e) {
            OpManagerLogger.printErr(2, "CategoryHandler: cannot read " + column + " of the category " + category, e);
        } finally {
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
        }
        return null;
    }

    public boolean isCategoryPresent(String category) {
        // Reading the name column itself tests presence: a matching row always gives a non-null
        // value, so null means no row or a failed query.
        return category != null && getColumn("CATEGORYNAME", category) != null;
    }

    /** Adds a category of its own (its parent is itself); its new ID, or -1 when it cannot be added. */
    public Long addCategory(String category) {
        try (PreparedStatement ps = ConnectionPool.getInstance().getConnection().prepareStatement("insert into CategoryDefinition (CATEGORYNAME, PARENTCATEGORY) values (?, ?) returning CATEGORYID")) {
            ps.setString(1, category);
            ps.setString(2, category);
            try (ResultSet rs = ps.executeQuery()) {
                // The "returning" clause makes the insert give one row holding the new id; a
                // failure of the insert or of reading the id lands in the catch and yields -1
                // instead of an exception.
                rs.next();
                return rs.getLong(1);
            }
        } catch (Exception e) {
            OpManagerLogger.printLog(1, "CategoryHandler: cannot add the category " + category + " : " + e);
            return -1L;
        }
    }

    /** The category's parent category; the category itself when it has none. */
    public String getParentCategory(String category) {
        String parent = category == null ? null : getColumn("PARENTCATEGORY", category);
        // For a category whose PARENTCATEGORY is NULL, getColumn gives "" and the category itself
        // comes back; an unknown category (null) does the same.
        return parent == null || parent.equals("") ? category : parent;
    }

    /** The status poll interval of the category in seconds. */
    public int getPollInterval(String category) {
        String interval = category == null ? null : getColumn("POLLINTERVAL", category);
        try {
            if (interval != null && !interval.equals("")) {
                // "300" gives 300; a value such as "5m" throws, is logged below, and 600 is
                // returned.
                return Integer.parseInt(interval);
            }
        } catch (NumberFormatException ne) {
            OpManagerLogger.printLog(2, "CategoryHandler: invalid poll interval " + interval + " of " + category);
        }
        return DEFAULT_POLL_INTERVAL;
    }

    /** The discovery filter of the category, or null when it has none. */
    public FoundFilter getDiscFilter(String category) {
        if (category == null) {
            return null;
        }
        FoundFilter filter = (FoundFilter) categoryVsFilter.get(category);
        if (filter == null) {
            String className = getColumn("DISCFILTER", category);
            if (className == null || className.equals("")) {
                return null;
            }
            try {
                // The class needs a no-argument constructor that can be called and must implement
                // FoundFilter; otherwise the exception is logged, nothing is cached and null is
                // returned.
                filter = (FoundFilter) Class.forName(className).getDeclaredConstructor().newInstance();
                categoryVsFilter.put(category, filter);
            } catch (Exception e) {
                OpManagerLogger.printErr(2, "CategoryHandler: cannot load the discovery filter " + className, e);
            }
        }
        return filter;
    }

    /** The category pollers of the category, in their order; empty when it has none. */
    public synchronized List getPollers(String category) {
        if (category == null) {
            return new ArrayList();
        }
        List pollers = (List) categoryVsPollers.get(category);
        if (pollers != null) {
            return pollers;
        }
        pollers = new ArrayList();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            // POLLERORDER fixes the order in which the pollers are added to the list.
            ps = ConnectionPool.getInstance().getConnection().prepareStatement("select POLLERCLASS from CategoryPollers where CATEGORYNAME=? order by POLLERORDER");
            ps.setString(1, category);
            rs = ps.executeQuery();
            while (rs.next()) {
                try {
                    // Each poller is initialized with its category before it joins the list; one
                    // that fails to load, cast or initialize is logged and left out while the rest
                    // still load.
                    CategoryPoller poller = (CategoryPoller) Class.forName(rs.getString(1)).getDeclaredConstructor().newInstance();
                    poller.initialize(category);
                    pollers.add(poller);
                } catch (Exception e) {
                    OpManagerLogger.printErr(2, "CategoryHandler: cannot load the category poller " + rs.getString(1), e);
                }
            }
        } catch (Exception e) {
            OpManagerLogger.printErr(2, "CategoryHandler: cannot read the pollers of " + category, e);
        } finally {
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
        }
        // Cached even after a failed query, so an empty list stays until releaseResources.
        categoryVsPollers.put(category, pollers);
        return pollers;
    }

    /** Forgets the filters and pollers made so far. */
    public synchronized void releaseResources() {
        // The next getDiscFilter or getPollers call builds afresh from the database; filters and
        // lists already handed out stay with their holders.
        categoryVsFilter.clear();
        categoryVsPollers.clear();
    }

    /** Adds the category (as the central server sent it, with its id) under its parent. */
    public void addCategory(String category, String parentCategory, Long categoryId) {
        // The id is bound from the caller, unlike the one-argument addCategory, which takes the id
        // the database returns.
        try (PreparedStatement ps = ConnectionPool.getInstance().getConnection().prepareStatement("insert into CategoryDefinition (CATEGORYID, CATEGORYNAME, PARENTCATEGORY) values (?, ?, ?)")) {
            ps.setLong(1, categoryId);
            ps.setString(2, category);
            ps.setString(3, parentCategory);
            ps.executeUpdate();
        } catch (Exception e) {
            OpManagerLogger.printLog(1, "CategoryHandler: cannot add the category " + category + " : " + e);
        }
    }

    public void removeCategory(String category) {
        try (PreparedStatement ps = ConnectionPool.getInstance().getConnection().prepareStatement("delete from CategoryDefinition where CATEGORYNAME=?")) {
            ps.setString(1, category);
            ps.executeUpdate();
        } catch (Exception e) {
            OpManagerLogger.printLog(1, "CategoryHandler: cannot remove the category " + category + " : " + e);
        }
    }

    /** The category's id (CategoryDefinition), or null when there is no such category. */
    public Long getCategoryID(String category) {
        String id = category == null ? null : getColumn("CATEGORYID", category);
        // "" (a NULL id) and null (no row) both give null; otherwise the text is parsed as a Long.
        return id == null || id.equals("") ? null : Long.valueOf(id);
    }

    /** The name of the category of that id (CategoryDefinition), or null when there is none. */
    public String getCategoryName(long categoryID) {
        try (PreparedStatement ps = ConnectionPool.getInstance().getConnection().prepareStatement("select CATEGORYNAME from CategoryDefinition where CATEGORYID=?")) {
            ps.setLong(1, categoryID);
            try (ResultSet rs = ps.executeQuery()) {
                // No matching row gives null, the same as a failed query.
                return rs.next() ? rs.getString(1) : null;
            }
        } catch (Exception e) {
            OpManagerLogger.printErr(2, "CategoryHandler: cannot read the category " + categoryID, e);
        }
        return null;
    }

    /** Each category name with its name in the server's language, in name order. */
    public java.util.LinkedHashMap getLocalizedCatMap() {
        java.util.LinkedHashMap catMap = new java.util.LinkedHashMap();
        try (PreparedStatement ps = ConnectionPool.getInstance().getConnection().prepareStatement("select CATEGORYNAME from CategoryDefinition order by CATEGORYNAME"); ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                // Each name maps to its localized text from NmsUtil.GetString; LinkedHashMap keeps
                // the query's name order.
                catMap.put(rs.getString(1), com.adventnet.nms.util.NmsUtil.GetString(rs.getString(1)));
            }
        } catch (Exception e) {
            OpManagerLogger.printErr(2, "CategoryHandler: cannot read the categories", e);
        }
        return catMap;
    }

    /** The names of all categories, in name order. */
    public List<String> getAllCategories() {
        // Built from getLocalizedCatMap, so it also runs the localization lookups and is empty
        // when that query fails.
        return new java.util.ArrayList<String>(getLocalizedCatMap().keySet());
    }

    /** All categories (CategoryDefinition) in name order; the map display is the name when none is set. */
    public List<CategoryObject> getAllCategoriesInfo() {
        List<CategoryObject> categories = new ArrayList<CategoryObject>();
        try (PreparedStatement ps = ConnectionPool.getInstance().getConnection().prepareStatement("select CATEGORYID, CATEGORYNAME, MAPDISPLAY, POLLINTERVAL, POLLENABLED from CategoryDefinition order by CATEGORYNAME"); ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                String mapDisplay = rs.getString(3);
                // getObject tells NULL apart because getInt reads NULL as 0: a NULL interval gives
                // 600, and a NULL POLLENABLED counts as enabled.
                int interval = rs.getObject(4) == null ? DEFAULT_POLL_INTERVAL : rs.getInt(4);
                categories.add(new CategoryObject(rs.getLong(1), rs.getString(2), mapDisplay == null || mapDisplay.equals("") ? rs.getString(2) : mapDisplay, interval, rs.getObject(5) == null || rs.getBoolean(5)));
            }
        } catch (Exception e) {
            OpManagerLogger.printErr(2, "CategoryHandler: cannot read the categories", e);
        }
        return categories;
    }

    /** Sets the category's status polling: MONITOR (true/false) and INTERVAL (minutes), each when given. */
    public void modifyPollProps(String category, java.util.Properties props) throws Exception {
        String monitor = props.getProperty("MONITOR");
        String interval = props.getProperty("INTERVAL");
        try (PreparedStatement ps = ConnectionPool.getInstance().getConnection().prepareStatement("update CategoryDefinition set POLLENABLED=coalesce(?, POLLENABLED), POLLINTERVAL=coalesce(?, POLLINTERVAL) where CATEGORYNAME=?")) {
            // A null bound into coalesce keeps the stored column, so a property not given leaves
            // that setting as it is. Boolean.valueOf gives true only for "true" in any case,
            // anything else false.
            ps.setObject(1, monitor == null ? null : Boolean.valueOf(monitor.trim()), java.sql.Types.BOOLEAN);
            // Minutes become seconds: "10" is stored as 600. A non-number throws
            // NumberFormatException out of the method before any update runs.
            ps.setObject(2, interval == null ? null : Integer.valueOf(Integer.parseInt(interval.trim()) * 60), java.sql.Types.INTEGER);
            ps.setString(3, category);
            ps.executeUpdate();
        }
    }
}
