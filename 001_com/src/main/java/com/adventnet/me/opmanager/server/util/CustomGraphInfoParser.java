package com.adventnet.me.opmanager.server.util;

import java.util.Iterator;
import java.util.Properties;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

/**
 * The graph (monitor) definitions: one GRAPHDETAILS row a graph, handed out as Properties keyed by
 * the GraphConstants names (the row's column names).
 */
public class CustomGraphInfoParser
{
    private static CustomGraphInfoParser parser = null;

    private CustomGraphInfoParser()
    {
    }

    public static synchronized CustomGraphInfoParser getInstance()
    {
        if (parser == null)
        {
            parser = new CustomGraphInfoParser();
        }
        return parser;
    }

    /**
     * The properties of the graph named graphName, or null when no such graph is defined.
     */
    public Properties getSingleGraphInfo(String graphName)
    {
        try
        {
            DataObject dobj = DataAccess.get("GRAPHDETAILS", new Criteria(new Column("GRAPHDETAILS", "GRAPHNAME"), graphName, QueryConstants.EQUAL));
            if (dobj == null || dobj.isEmpty())
            {
                return null;
            }
            Row row = dobj.getFirstRow("GRAPHDETAILS");
            Properties graphProps = new Properties();
            Iterator cols = row.getColumns().iterator();
            while (cols.hasNext())
            {
                String col = (String) cols.next();
                Object val = row.get(col);
                if (val != null)
                {
                    graphProps.setProperty(col.toUpperCase(), val.toString());
                }
            }
            return graphProps;
        }
        catch (Exception e)
        {
            OpManagerLogger.printErr(1, "Exception while reading the graph details of " + graphName, e);
        }
        return null;
    }

    /**
     * The graphs defined here (CustomDataCollection), those of no MIB standard and no vendor: graph
     * name to its properties, as getSingleGraphInfo.
     */
    public Properties getAllCustomGraphInfo()
    {
        return getGraphInfo(" not ");
    }

    /** The graphs that ship with a MIB standard or a vendor, as getAllCustomGraphInfo. */
    public Properties getAllDefaultGraphInfo()
    {
        return getGraphInfo(" ");
    }

    private Properties getGraphInfo(String in)
    {
        Properties toRet = new Properties();
        String query = "select GRAPHNAME from GRAPHDETAILS where GRAPHID" + in + "in (select GRAPHID from STANDARDGRAPHDETAILS union select GRAPHID from VENDORGRAPHDETAILS)";
        try (java.sql.PreparedStatement ps = com.adventnet.management.transaction.ConnectionPool.getInstance().getConnection().prepareStatement(query); java.sql.ResultSet rs = ps.executeQuery())
        {
            while (rs.next())
            {
                Properties graph = getSingleGraphInfo(rs.getString(1));
                if (graph != null)
                {
                    toRet.put(rs.getString(1), graph);
                }
            }
        }
        catch (Exception e)
        {
            OpManagerLogger.printErr(2, "CustomGraphInfoParser: cannot read the graphs", e);
        }
        return toRet;
    }

    /** The Exchange monitors' graphs (XCHGMONITORS) by module: module name to its graphs (graphID, graphName, displayName). */
    public java.util.LinkedHashMap getAllGraphForExchange()
    {
        return getAllGraphFor("XCHGMONITORS");
    }

    /** As getAllGraphForExchange, of the MS SQL monitors (MSSQLGRAPHS). */
    public java.util.LinkedHashMap getAllGraphForMSSQL()
    {
        return getAllGraphFor("MSSQLGRAPHS");
    }

    /** As getAllGraphForExchange, of the Active Directory monitors (ADGRAPHS). */
    public java.util.LinkedHashMap getAllGraphForAD()
    {
        return getAllGraphFor("ADGRAPHS");
    }

    /** The modules of the graphs in the table (XCHGMONITORS, MSSQLGRAPHS or ADGRAPHS): module name to its display name. */
    public Properties getModulesAndDispNames(String table)
    {
        Properties toRet = new Properties();
        for (Object module : getAllGraphFor(table).keySet())
        {
            toRet.setProperty((String) module, com.adventnet.nms.util.NmsUtil.GetString((String) module));
        }
        return toRet;
    }

    private java.util.LinkedHashMap getAllGraphFor(String table)
    {
        java.util.LinkedHashMap toRet = new java.util.LinkedHashMap();
        String query = "select t.MODULENAME, gd.GRAPHID, gd.GRAPHNAME, gd.DISPLAYNAME from " + table + " t inner join GRAPHDETAILS gd on gd.GRAPHID=t.GRAPHID order by t.MODULENAME, gd.DISPLAYNAME";
        try (java.sql.PreparedStatement ps = com.adventnet.management.transaction.ConnectionPool.getInstance().getConnection().prepareStatement(query); java.sql.ResultSet rs = ps.executeQuery())
        {
            while (rs.next())
            {
                java.util.List graphs = (java.util.List) toRet.get(rs.getString(1));
                if (graphs == null)
                {
                    graphs = new java.util.ArrayList();
                    toRet.put(rs.getString(1), graphs);
                }
                Properties graph = new Properties();
                graph.setProperty("graphID", rs.getString(2));
                graph.setProperty("graphName", rs.getString(3));
                graph.setProperty("displayName", String.valueOf(rs.getString(4)));
                graphs.add(graph);
            }
        }
        catch (Exception e)
        {
            OpManagerLogger.printErr(2, "CustomGraphInfoParser: cannot read the graphs of " + table, e);
        }
        return toRet;
    }
}
