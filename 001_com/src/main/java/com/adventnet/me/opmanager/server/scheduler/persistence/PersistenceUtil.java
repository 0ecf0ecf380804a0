package com.adventnet.me.opmanager.server.scheduler.persistence;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Reads and writes the rows of the scheduler tables: TaskInput (one row a scheduled run: its
 * schedule, next run time and last execution times) and CalendarSchedule (when a schedule repeats).
 */
public class PersistenceUtil
{
	/**
	 * Runs the query (values bound by their ReportUtil types, none when null) and gives its rows
	 * as rows of the table named.
	 */
	public static DataObject constructDO(String sql, String tableName, ArrayList values, ArrayList<Integer> types) throws Exception
	{
		DataObject dataObj = new DataObject();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try
		{
			ps = ConnectionPool.getInstance().getConnection().prepareStatement(sql);
			if (values != null)
			{
				ReportUtil.addPreparedStatementValues(ps, values, types);
			}
			rs = ps.executeQuery();
			ResultSetMetaData meta = rs.getMetaData();
			while (rs.next())
			{
				Row row = new Row(tableName);
				for (int i = 1; i <= meta.getColumnCount(); i++)
				{
					row.set(meta.getColumnLabel(i), rs.getObject(i));
				}
				dataObj.addRow(row);
			}
		}
		finally
		{
			OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
		}
		return dataObj;
	}

	/**
	 * The CalendarSchedule row of the schedule; with its TaskInput rows too when withTaskInput is
	 * true.
	 */
	public static DataObject getSchedule(Long scheduleID, boolean withTaskInput) throws Exception
	{
		ArrayList values = new ArrayList();
		ArrayList<Integer> types = new ArrayList<Integer>();
		values.add(scheduleID);
		types.add(ReportUtil.LONG);
		DataObject scheduleDO = constructDO("select * from CalendarSchedule where CS_SCHEDULEID = ?", "CalendarSchedule", values, types);
		if (withTaskInput)
		{
			List rows = constructDO("select * from TaskInput where TI_SCHEDULEID = ?", "TaskInput", values, types).getRows("TaskInput");
			for (Object row : rows)
			{
				scheduleDO.addRow((Row) row);
			}
		}
		return scheduleDO;
	}

	/** Writes the changed TaskInput rows (next run time, execution times, states) back. */
	public static void updateTaskInput(DataObject taskInputDO) throws Exception
	{
		PreparedStatement ps = null;
		try
		{
			ps = ConnectionPool.getInstance().getConnection().prepareStatement("update TaskInput set TI_SCHEDULETIME = ?, TI_EXECUTION_START_TIME = ?, TI_EXECUTION_FINISH_TIME = ?, TI_ADMIN_STATUS = ?, TI_OPERATIONAL_STATUS = ? where TI_INSTANCEID = ?");
			for (Iterator<Row> it = taskInputDO.updatedRows.iterator(); it.hasNext();)
			{
				Row row = it.next();
				if (!"TaskInput".equals(row.tableName))
				{
					continue;
				}
				ps.setObject(1, row.get("TI_SCHEDULETIME"));
				ps.setObject(2, row.get("TI_EXECUTION_START_TIME"));
				ps.setObject(3, row.get("TI_EXECUTION_FINISH_TIME"));
				ps.setObject(4, row.get("TI_ADMIN_STATUS"));
				ps.setObject(5, row.get("TI_OPERATIONAL_STATUS"));
				ps.setLong(6, row.getLong("TI_INSTANCEID"));
				ps.executeUpdate();
				it.remove();
			}
		}
		finally
		{
			OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(null, ps);
		}
	}
}
