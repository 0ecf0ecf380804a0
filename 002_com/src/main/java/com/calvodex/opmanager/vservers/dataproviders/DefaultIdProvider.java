/*
 * Caches ids read from a database table as nested maps keyed by the other selected columns, and
 * hands out new ids by counting past the last cached one. A subclass supplies a SELECT through
 * getQuery. fillDataMap runs it once and takes the lowercased column names as nestedKeys: every
 * column but the last is one level of the lookup path, and the last holds the id. It then builds
 * idMap and the ordered idList. getId walks idMap with a criteria map keyed by those column names;
 * when nothing matches, getNewId generates the next id, optionally inserts it through
 * executeInsert, and records it in the cache. Instances register in a static list so
 * notifyIDProviders can reload every cache.
 */
package com.calvodex.opmanager.vservers.dataproviders;

import com.adventnet.management.transaction.PreparedStatementWrapper;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.postgresql.util.PGobject;

public abstract class DefaultIdProvider
    {
        /**
         * Nested cache where each level is keyed by the string form of one path column's value, in
         * nestedKeys order, and the deepest level maps the second-to-last column's value to the
         * id; with keys [vm_id, vmnic_entityname, vmnic_id] it looks like {"5": {"eth0": 40}}.
         */
        protected Map idMap = new HashMap(39);
        /**
         * Ids in the order they were loaded or generated. generateNewId reads only the last
         * element, so the list must stay ascending; the ORDER BY on the id column in each subclass
         * query and appending new ids at the end keep it that way.
         */
        protected List idList = new ArrayList(39);
        protected Map<String, Map> dataMap = new HashMap<String, Map>(39);

        /**
         * Prepared statement id for getQuery's text, obtained from NmsUtil.relapi on the first
         * fillDataMap and reused afterwards; -1 means not prepared yet.
         */
        private int prepStmtSelectQuery = -1;

        private int prepStmtInsertQuery = -1;

        /**
         * Lowercased column names of the last query that returned at least two columns, in SELECT
         * order; null until such a query has run.
         */
        private String nestedKeys[];

        /**
         * True only while refreshCache runs; tells fillDeepNestedMap to clear idMap and not to
         * append ids to idList a second time.
         */
        private boolean refreshCache=false;

        /**
         * Registry shared by every provider, filled by init and walked by notifyIDProviders.
         */
        public static ArrayList idProviderList = new ArrayList(29);

        /**
         * Appends without looking for an earlier entry, so an instance registered twice is
         * refreshed twice per notifyIDProviders call.
         */
        public void registerIDProvider(final DefaultIdProvider instance)
            {
                idProviderList.add(instance);
            }

        /**
         * Reloads the cache of every registered provider in registration order, logging each class
         * name and the resulting idList and idMap.
         */
        public static void notifyIDProviders()
            {
                final int size = idProviderList.size();
                OpManagerLogger.printLog(4, "[vimonitor.info] GOING TO REFRESH CACHE : notifyIDProviders size : "+size);
                for(int i=0; i<size; i++)
                    {
                        final DefaultIdProvider instance  = (DefaultIdProvider) idProviderList.get(i);
                        OpManagerLogger.printLog(4, "[vimonitor.info] REFRESH CACHE : INSTANCE NAME BEING INVOKED -> "+instance.getClass().getSimpleName());
                        instance.refreshCache();
                        OpManagerLogger.printLog(4, "[vimonitor.info] REFRESH CACHE: ID LIST : "+instance.idList+ " AND : MAP : "+ instance.idMap);
                    }
            }

        /**
         * Subclass getInstance methods call this once, right after construction and before
         * fillDataMap, so the new instance takes part in notifyIDProviders.
         */
        public void init()
            {
                registerIDProvider(this);
            }

        /**
         * Subclasses return the SELECT whose column order defines the nesting; the default null
         * makes fillDataMap do nothing, leaving idMap empty and nestedKeys null.
         */
        public String getQuery()
            {
                return null;
            }

        protected synchronized void fillDataMap()
            {
                final String query = getQuery();
                if (query != null)
                    {
                        // The statement is prepared once per instance; later calls, refreshes
                        // included, reuse the same id.
                        if(prepStmtSelectQuery == -1){
                            prepStmtSelectQuery = NmsUtil.relapi.getPreparedStatementID(query);
                        }
                        executeQuery(query);
                    }
            }

        /**
         * Sets the flag for exactly one reload, so fillDeepNestedMap starts from an empty idMap
         * and leaves idList as it is; being synchronized, it cannot interleave with getId on the
         * same instance.
         */
        public synchronized void refreshCache()
            {
                refreshCache = true;
                fillDataMap();
                refreshCache = false;
            }

        /**
         * Lookup or generation that never calls executeInsert.
         */
        public synchronized long getId(final Map criteriaMap)
            {
                return getId(criteriaMap, false);
            }

        /**
         * Returns the cached id for the criteria, or else a newly generated one. When getNewId
         * throws, the error is logged and -1 is returned. With createNew set, a new id is also
         * written through executeInsert.
         */
        public synchronized long getId(final Map criteriaMap, final boolean createNew)
            {

                long id = getIdIfExist(criteriaMap);
                try
                    {
                        if (id == -1L)
                            {
                                id = getNewId(criteriaMap, createNew);
                            }
                    }
                catch (final Exception e)
                    {
                        OpManagerLogger.printErr(1, "[vimonitor.exception] Error occured on getting the ID for : "+criteriaMap, e);
                    }
                return id;
            }

        /**
         * Walks idMap one level per path column, reading each level's key from criteriaMap under
         * the lowercased column name. It returns -1 if a value is absent, a level is missing, or a
         * stored value is not a map or not a number. Example with keys [vm_id, vmnic_entityname,
         * vmnic_id] and criteria {vm_id: 5, vmnic_entityname: "eth0"}: i=0 steps into
         * idMap.get("5"), and i=1 is the last path level, so the value under "eth0" is returned as
         * a long.
         */
        public synchronized long getIdIfExist(final Map criteriaMap)
            {
                final long id = -1L;
                if (criteriaMap == null || criteriaMap.size() == 0)
                    {
                        return id;
                    }
                Map referenceMap  = idMap;
                // Without a cache or before any query has set the path columns, nothing can match.
                if (referenceMap == null || nestedKeys == null)
                    {
                        return id;
                    }
                // With fewer than two nestedKeys the loop body never runs and -1 is returned.
                for (int i = 0; i <= nestedKeys.length - 2; ++i)
                    {
                        final String key = nestedKeys[i];
                        final Object keyVal = criteriaMap.get(key);
                        if (keyVal == null)
                            {
                                return id;
                            }
                        if (!referenceMap.containsKey(keyVal.toString()))
                            {
                                return id;
                            }
                        try
                            {
                                // Levels before the last hold maps; only the last path level holds
                                // the id itself.
                                if (i != nestedKeys.length - 2)
                                    {
                                        referenceMap = (HashMap)referenceMap.get(keyVal.toString());
                                    }
                                else
                                    {
                                        final Object idVal = referenceMap.get(keyVal.toString());
                                        if (idVal == null)
                                            {
                                                return id;
                                            }
                                        // The stored id may be any Number type from the result set
                                        // or a Long added later, so it is parsed from its string
                                        // form.
                                        return new Long(idVal.toString());
                                    }
                            }
                        catch (ClassCastException cce)
                            {
                            		OpManagerLogger.printErr(1, "[vimonitor.exception] ClassCastException :: Error occured on getting the ID for : "+criteriaMap, cce);
                           			return id;
                            }
                        catch (final Exception exp)
                            {
                                OpManagerLogger.printErr(1, "[vimonitor.exception] Error occured on getting the ID for : "+criteriaMap, exp);
                                return id;
                            }
                    }
                return id;
            }

        /**
         * Generates and caches a new id without calling executeInsert.
         */
        public synchronized long getNewId(final Map criteriaMap)  throws Exception
            {
                return getNewId(criteriaMap, false);
            }

        /**
         * The steps run in a fixed order: generate the id, insert it when createNew is set, pass
         * it to the newIdCreated hook, then add it to the cache. A failing insert therefore leaves
         * idMap and idList unchanged, and the exception reaches the caller.
         */
        public synchronized long getNewId(final Map criteriaMap, final boolean createNew) throws Exception
            {
                final long newId = generateNewId(criteriaMap);
                if (newId == -1L)
                    {
                        throw new Exception("Error: could not generate new id for >> "+criteriaMap);
                    }
                try
                    {
                        if(createNew)
                            {
                                executeInsert(newId, criteriaMap);
                            }
                        newIdCreated(newId, criteriaMap);
                        updateIndexMap(newId, criteriaMap);
                    }
                catch (Exception e)
                    {
                        throw e;
                    }
                return newId;
            }

        /**
         * Hook called for every new id before it is cached; empty here.
         */
        protected synchronized void newIdCreated(final long newId, final Map criteriaMap)
            {
            }

        /**
         * The next id is one past the last element of idList, or one past
         * NmsUtil.getBatch_StartID() when the list is empty; for example, an idList ending in 41
         * gives 42. Subclasses may replace this, and a -1 result makes getNewId throw.
         */
        protected long generateNewId(final Map criteriaMap)
            {
                long newId = -1L;
                newId = NmsUtil.getBatch_StartID() + 1L;
                if (!idList.isEmpty())
                    {
                        final int lastIndex = idList.size() - 1;
                        final long temp = ((Number)idList.get(lastIndex)).longValue();
                        newId = temp + 1;
                    }
                return newId;
            }

        /**
         * Records newId in idMap under the path built from criteriaMap, creating intermediate maps
         * as needed, and appends it to idList unless it is already there. Example with keys
         * [vm_id, vmnic_entityname, vmnic_id], criteria {vm_id: 5, vmnic_entityname: "eth1"} and
         * newId 42: {"5": {"eth0": 40}} becomes {"5": {"eth0": 40, "eth1": 42}}.
         */
        public void updateIndexMap(final long newId, final Map criteriaMap)
            {
                if (criteriaMap == null || criteriaMap.size() == 0)
                    {
                        return;
                    }
                // A null nestedKeys means no query has set the path yet, and running the query
                // again is how it gets set.
                if(nestedKeys == null)
                    {
                        OpManagerLogger.printErr(1, "[vimonitor.exception] updateIndexMap : Nested Keys are found null for criteriaMap : "+criteriaMap, null);
                        refreshCache();
                    }
                final String mainCritVal = getString(criteriaMap, nestedKeys[0]);
                // Requires a value for the first path column and an id of at least 1; otherwise
                // the cache is left unchanged and the criteria are logged.
                if(mainCritVal != null && newId >= 1L)
                    {
                        Map referenceMap = idMap;
                        for(int k=0;k<nestedKeys.length-1;k++)
                            {
                                String key = nestedKeys[k];
                                final Object keyVal = criteriaMap.get(key);
                                boolean isContains = referenceMap.containsKey(keyVal.toString());
                                if(isContains)
                                    {
                                        // At the last path level the id is stored even when one is
                                        // already there, replacing it.
                                        if(k == nestedKeys.length-2)
                                            {
                                                referenceMap.put(keyVal.toString(), newId);
                                                if(!idList.contains(newId))
                                                    {
                                                        idList.add(newId);
                                                    }
                                            }
                                        else
                                            {
                                                referenceMap = (HashMap)referenceMap.get(keyVal.toString());
                                            }
                                    }
                                else
                                    {
                                        if(k == nestedKeys.length-2)
                                            {
                                                referenceMap.put(keyVal.toString(), newId);
                                                if(!idList.contains(newId))
                                                    {
                                                        idList.add(newId);
                                                    }
                                            }
                                        // A missing intermediate level gets a fresh map, which
                                        // becomes the level where the next path column is looked
                                        // up.
                                        if(k!=nestedKeys.length-2)
                                            {
                                                HashMap valMap = new HashMap();
                                                referenceMap.put(keyVal.toString(), valMap);
                                                referenceMap = valMap;
                                            }
                                    }
                            }
                        return;
                    }
                else
                    {
                        OpManagerLogger.printErr(1, "[vimonitor.exception] Invalid values for the criteria map : "+criteriaMap+ " newId : "+newId, null);
                    }
            }

        /**
         * Removes the id stored for the criteria's path; when the map it was removed from becomes
         * empty, the first-level key is dropped from idMap. idList is not touched, so
         * generateNewId keeps counting past the removed id. Example with three columns: removing
         * {vm_id: 5, vmnic_entityname: "eth0"} from {"5": {"eth0": 40}} leaves idMap empty.
         */
        public void deleteIndexMap(final Map criteriaMap)
            {
                if (criteriaMap == null || criteriaMap.size() == 0)
                    {
                        return;
                    }
                if(nestedKeys == null)
                    {
                        OpManagerLogger.printErr(1, "[vimonitor.exception] deleteIndexMap : Nested Keys are found null for criteriaMap : "+criteriaMap, null);
                        refreshCache();
                    }
                String key = nestedKeys[0];
                Object keyVal = criteriaMap.get(key);
                if(keyVal == null)
                    {
                        return;
                    }
                // Returns quietly when the first path value is not in the cache.
                HashMap referenceMap = (HashMap) idMap.get(keyVal.toString());
                if(referenceMap == null)
                    {
                        return;
                    }

                for(int k=1;k<=nestedKeys.length-2;k++)
                    {
                        key = nestedKeys[k];
                        keyVal = criteriaMap.get(key);
                        if(k==nestedKeys.length-2)
                            {
                                Object id = referenceMap.get(keyVal.toString());
                                if(id != null)
                                    {
                                        referenceMap.remove(keyVal.toString());
                                    }
                                if(referenceMap.isEmpty())
                                    {
                                        String tempKey = nestedKeys[0];
                                        Object tempKeyVal = criteriaMap.get(tempKey);
                                        idMap.remove(tempKeyVal.toString());
                                    }
                            }
                        else
                            {
                                if(referenceMap != null)
                                    {
                                        referenceMap = (HashMap) referenceMap.get(keyVal.toString());
                                    }
                                else
                                    {
                                        return;
                                    }
                            }
                    }
            }

        /**
         * String form of the value under key, or null when absent.
         */
        private String getString(final Map temp, final String key)
            {
                final Object obj = temp.get(key);
                if (obj == null)
                    {
                        return null;
                    }
                return obj + "";
            }

        public Map getIndexMap()
            {
                return idMap;
            }

        public List getIndexList()
            {
                return idList;
            }

        /**
         * The setters replace the cache objects themselves, so later lookups, generation and
         * reloads work on the new references.
         */
        public void setIndexList(final List indexList)
            {
                this.idList = indexList;
            }

        public void setIndexMap(final Map indexMap)
            {
                this.idMap = indexMap;
            }

        /**
         * Hook for persisting a new id, called only by getNewId when createNew is set; the default
         * does nothing, so the id lives only in the cache.
         */
        protected void executeInsert(final long id, final Map criteriaMap) throws Exception
            {}

        /**
         * Runs the prepared getQuery statement, takes its column names as the new nestedKeys and
         * rebuilds idMap from the rows. A result with fewer than two columns changes nothing.
         * Errors are logged, and in every case the result set is closed and the statement handed
         * back to relapi.
         */
        private List executeQuery(final String query)
            {
                final List list = new ArrayList(2);
                ResultSet rs = null;
                List<HashMap> mapList = new ArrayList<HashMap>();
                final PreparedStatementWrapper ps = NmsUtil.relapi.fetchPreparedStatement(prepStmtSelectQuery);
                try
                {
                    PreparedStatement preparedStmt = ps.getPreparedStatement();
                    rs = NmsUtil.relapi.executeQuery(preparedStmt);
                    final ResultSetMetaData rsmd = rs.getMetaData();
                    final int columnCnt = rsmd.getColumnCount();
                    if(columnCnt < 2)
                        {
                            return list;
                        }
                    // The SELECT's column order decides the nesting, so reordering a query's
                    // columns changes the criteria path getId expects.
                    final String[] nestedKeys = new String[columnCnt];
                    for (int i = 0; i < nestedKeys.length; ++i)
                        {
                            nestedKeys[i] = rsmd.getColumnName(i + 1).toLowerCase();
                        }
                    setNestedKeys(nestedKeys);
                    mapList = getResultSetToList(rs);
                    fillDeepNestedMap(mapList);
                }
                catch (Exception e)
                    {
                        OpManagerLogger.printErr(1, "[vimonitor.exception] Error occured on executing query in defaultIDProvider : "+query, e);
                    }
                finally
                    {
                        if (rs != null)
                            {
                                try
                                    {
                                        rs.close();
                                    }
                                catch (final Exception ex)
                                    {
                                    }
                            }
                        NmsUtil.relapi.returnPreparedStatement(ps);
                    }
                return list;
            }

        /**
         * Turns each row into a map from lowercased column name to value. PGobject values are
         * stored as their string form, and null columns are left out, so a later lookup of such a
         * column yields null.
         */
        private List<HashMap> getResultSetToList(final ResultSet rs)
            {
                final List<HashMap> resultList = new ArrayList<HashMap>();
                try
                    {
                        while (rs.next())
                            {
                                final HashMap colVsVal = new HashMap();
                                final ResultSetMetaData rsmd = rs.getMetaData();
                                final int columnCount = rsmd.getColumnCount();
                                for (int i = 1; i <= columnCount; ++i)
                                    {
                                        final String columnName = rsmd.getColumnName(i).toLowerCase();
                                        Object value;
                                        if(rs.getObject(i) instanceof PGobject)
                                            {
                                                value = rs.getObject(i).toString();
                                            }
                                        else
                                            {
                                                value = rs.getObject(i);
                                            }
                                        if(value!=null){
                                            colVsVal.put(columnName, value);
                                        }
                                    }
                                if (columnCount > 0)
                                    {
                                        resultList.add(colVsVal);
                                    }
                            }
                    }
                catch (Exception e)
                    {
                        OpManagerLogger.printErr(1, "[vimonitor.exception] Error occured on constructing mapList in defaultIDProvider : ", e);
                    }
                return resultList;
            }

        /**
         * Builds a fresh idMap from the rows, removing each row's path columns from the row map as
         * it descends. Example: rows (5, eth0, 40) and (5, eth1, 41) with keys [vm_id,
         * vmnic_entityname, vmnic_id] give {"5": {"eth0": 40, "eth1": 41}} and, outside a refresh,
         * append 40 and 41 to idList.
         */
        private void fillDeepNestedMap(final List<HashMap> mapList)
            {
                // The clear empties the map object held until now, which is what a caller holding
                // getIndexMap's earlier result sees; idMap is then pointed at a new map below.
                if(refreshCache)
                    {
                        idMap.clear();
                    }
                if(idMap == null)
                    {
                        idMap = new HashMap();
                    }
                Map referenceMap = null;
                if (nestedKeys != null && mapList != null)
                    {
                        referenceMap = new HashMap();
                        idMap = referenceMap;
                        for(final Map mapToNest : mapList)
                            {
                                boolean updIDList = true;
                                referenceMap = idMap;
                                for(int i=0;i<nestedKeys.length-1;i++)
                                    {
                                        Object key = mapToNest.remove(nestedKeys[i]);
                                        Object targetColValue = null;
                                        if(key != null)
                                            {
                                                if(referenceMap.containsKey(key.toString()))
                                                    {
                                                        if(i==nestedKeys.length-2)
                                                            {
                                                                referenceMap.putAll(mapToNest);
                                                            }
                                                        else
                                                            {
                                                                referenceMap = (HashMap)referenceMap.get(key.toString());
                                                            }
                                                    }
                                                else
                                                    {
                                                        // The first time this path value is seen at the last
                                                        // level, the id column's value is stored; it is null
                                                        // when that column was null in the row.
                                                        if(i==nestedKeys.length-2)
                                                            {
                                                                targetColValue = mapToNest.get(nestedKeys[nestedKeys.length - 1]);
                                                                referenceMap.put(key.toString(), targetColValue);
                                                            }
                                                        else
                                                            {
                                                                HashMap valMap = new HashMap();
                                                                referenceMap.put(key.toString(), valMap);
                                                                referenceMap = valMap;
                                                            }

                                                    }
                                            }
                                        else
                                            {
                                                // A row lacking any path value does not add its id
                                                // to idList.
                                                updIDList = false;
                                            }
                                    }
                                // During a refresh idList keeps its earlier contents, so ids
                                // already in it are not appended a second time.
                                if(updIDList && !refreshCache)
                                    {
                                        Object targetColValue = mapToNest.get(nestedKeys[nestedKeys.length - 1]);
                                        idList.add(targetColValue);
                                    }
                            }
                    }
            }

        public void setNestedKeys(final String nestKeys[])
            {
                this.nestedKeys = nestKeys;
            }


        public String[] getNestedKeys()
            {
                return this.nestedKeys;
            }

        /**
         * Parses a decimal string; a null or non-numeric value throws NumberFormatException.
         */
        public Long getLong(String number){
            return new Long(number);
        }

}
