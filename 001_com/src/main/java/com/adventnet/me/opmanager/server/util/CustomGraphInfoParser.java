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
}
