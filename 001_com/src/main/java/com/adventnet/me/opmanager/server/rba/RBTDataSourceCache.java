package com.adventnet.me.opmanager.server.rba;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

/**
 * The data sources of the workflow tasks, by task id: each loads the task-specific settings of a
 * task association from the workflow's DataObject. Every task here reads its variables
 * (RBTaskAssocVariables VARNAME/VARVALUE of the association) into the task's properties.
 */
public class RBTDataSourceCache
{
	public interface RBTDataSource
	{
		void loadTask(DataObject rbDO, Properties taskProps) throws Exception;
	}

	private static final Map<Long, RBTDataSource> dataSources = new HashMap<Long, RBTDataSource>();

	private static final RBTDataSource VARIABLES = new RBTDataSource()
	{
		public void loadTask(DataObject rbDO, Properties taskProps) throws Exception
		{
			Iterator<Row> it = rbDO.getRows("RBTaskAssocVariables", new Criteria(new Column("RBTaskAssocVariables", "ASSOCID"), Long.valueOf(taskProps.getProperty("associationID")), QueryConstants.EQUAL));
			while (it.hasNext())
			{
				Row row = it.next();
				if (row.get("VARNAME") != null && row.get("VARVALUE") != null)
				{
					taskProps.put(row.get("VARNAME"), row.get("VARVALUE"));
				}
			}
		}
	};

	public static synchronized RBTDataSource getDataSource(Long taskID)
	{
		RBTDataSource dataSource = dataSources.get(taskID);
		if (dataSource == null)
		{
			dataSource = VARIABLES;
			dataSources.put(taskID, dataSource);
		}
		return dataSource;
	}
}
