/*
 * Runs a fixed set of periodic database repair jobs for the monitoring server on one background
 * thread. The singleton constructor builds a task list in getProblems, and scheduleAll wraps each
 * ProblemObject in a ProblemRunnable. When a ProblemRunnable fires, it looks up the public method
 * named by its task through reflection and calls it on the shared instance. Each job looks for
 * rows that are missing, stale or inconsistent in tables such as PolledData, IpAddress,
 * TopoObject, ManagedObject and the availability start tables. It then inserts, updates or deletes
 * rows, either directly or through the topology, poll and availability APIs. Exceptions from a job
 * are caught and printed in the job itself or in ProblemRunnable.run, so a failing job does not
 * cancel its later runs.
 */
package com.adventnet.me.opmanager.server.sm;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.me.itom.framework.ITOMSecurityUtil;
import com.adventnet.me.opmanager.server.availability.AvailabilityHandler;
import com.adventnet.me.opmanager.server.discovery.NetworkDiscovery;
import com.adventnet.me.opmanager.server.intfmonitoring.IntfDataPollHandler;
import com.adventnet.me.opmanager.server.scheduler.DoMaintenance;
import com.adventnet.me.opmanager.server.scheduler.ScheduleUtil;
import com.adventnet.me.opmanager.server.scheduler.persistence.DataObject;
import com.adventnet.me.opmanager.server.scheduler.persistence.PersistenceUtil;
import com.adventnet.me.opmanager.server.scheduler.persistence.Row;
import com.adventnet.me.opmanager.server.util.DeviceDetailsUtil;
import com.adventnet.me.opmanager.server.util.InterfaceHandlingDBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.me.opmanager.utils.DefaultLogger;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.poll.PollAPI;
import com.adventnet.nms.poll.PollMgr;
import com.adventnet.nms.poll.PolledData;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.WritableDataObject;

import java.lang.reflect.Method;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.stream.Collectors;

public class ProblemHandler
{
	/**
	 * Shared instance that getInstance creates lazily; ProblemRunnable.run invokes every task
	 * method on it.
	 */
	private static ProblemHandler handler = null;

	/**
	 * One-thread scheduler shared by all tasks, so no two jobs ever run at the same time. It is
	 * created only when NmsUtil.isOPM or NmsUtil.isOPMPLUS is set, and scheduleAll depends on it.
	 */
	private static ScheduledExecutorService executor = null;

	/**
	 * Checks the field once without the lock and again inside it, so concurrent first callers end
	 * up sharing one ProblemHandler.
	 */
	public static ProblemHandler getInstance()
	{
		if (handler == null)
		{
			synchronized (ProblemHandler.class)
			{
				handler = handler == null ? new ProblemHandler() : handler;
			}
		}

		return handler;
	}

	private ProblemHandler()
	{
		// Outside these two modes no executor is created and nothing is scheduled, so the instance
		// only serves callers of its public methods.
		if (NmsUtil.isOPM || NmsUtil.isOPMPLUS)
		{
			executor = Executors.newScheduledThreadPool(1);
			scheduleAll();
		}
	}

	/**
	 * Repeating tasks start after 10 minutes and then run every interval minutes. Tasks left at
	 * the default interval of -1 run once after 600 seconds, which is also 10 minutes. An
	 * exception while building the list leaves every task unscheduled, because the catch sits
	 * outside the loop.
	 */
	public void scheduleAll()
	{
		try
		{
			List<ProblemObject> taskList = getProblems();
			for (ProblemObject problem : taskList)
			{
				long interval = problem.interval;
				ProblemRunnable runnable = new ProblemRunnable(problem);
				if (interval != -1)
				{
					executor.scheduleAtFixedRate(runnable, 10, interval, TimeUnit.MINUTES);
				}
				else
				{
					long initDelay = 600;
					executor.schedule(runnable, initDelay, TimeUnit.SECONDS);
				}
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Describes one repair job. problem must equal the name of a public method of ProblemHandler
	 * that takes a ProblemObject, because ProblemRunnable resolves it by that name.
	 */
	public class ProblemObject
	{
		String problem;

		/**
		 * Repeat period in minutes; -1 marks a job that runs only once.
		 */
		long interval = -1;

		/**
		 * Optional extra settings for a job, assigned only through addProps.
		 */
		Map<String, Object> addnlProps;

		public ProblemObject(String problem)
		{
			this.problem = problem;
		}

		public ProblemObject(String problem, long interval)
		{
			this.problem = problem;
			this.interval = interval;
		}

		public void addProps(Map<String, Object> addnlProps)
		{
			this.addnlProps = addnlProps;
		}
	}

	/**
	 * Adapter that lets the scheduler run a named job. It catches every Exception, because an
	 * exception escaping a fixed-rate task would stop the ScheduledExecutorService from running it
	 * again.
	 */
	public class ProblemRunnable implements Runnable
	{
		ProblemObject pObj;

		ProblemRunnable(ProblemObject pObj)
		{
			this.pObj = pObj;
		}

		@Override
		public void run()
		{
			try
			{
				// The problem name is the name of the handler method to invoke
				Method method = ProblemHandler.class.getMethod(pObj.problem, ProblemObject.class);
				// An exception thrown by the job arrives here wrapped in an
				// InvocationTargetException, and the returned ProblemObject is ignored.
				method.invoke(handler, pObj);
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Builds the job list in a fixed order. Intervals are in minutes: 60 is hourly, 1440 daily and
	 * 2880 every two days. Entries built with the single-argument constructor run only once.
	 */
	private List<ProblemObject> getProblems() throws Exception
	{
		HashMap interfacesettings = InterfaceHandlingDBUtil.getInterfaceSettings();

		List<ProblemObject> taskList = new ArrayList<ProblemObject>();
		taskList.add(new ProblemObject("reInitializeIntfCount", 60));
		taskList.add(new ProblemObject("handleMissingStatPD", 1440));
		taskList.add(new ProblemObject("handleMissingAvailElmID", 1440));
		// handleParentNode is added only when the server role is 2.
		if(NmsUtil.getServerRole() == 2){
			taskList.add(new ProblemObject("handleParentNode"));
		}
		taskList.add(new ProblemObject("handleInterface", 2880));
		taskList.add(new ProblemObject("handleOrphanInterfacs", 1440));
		taskList.add(new ProblemObject("handleMissingIntfStatPD", 1440));
         taskList.add(new ProblemObject("handleDownTimeSchedule", 2880));//for orphan downtimeschedules
		taskList.add(new ProblemObject("handleStartTableStrayEntries"));
		taskList.add(new ProblemObject("updateTopoObject", 1440));
		taskList.add(new ProblemObject("handleDailyWeeklyDowntimeSchedule"));
		taskList.add(new ProblemObject("clearStaleIntfPDs"));
		taskList.add(new ProblemObject("handleMissingMOID", 1440));
		taskList.add(new ProblemObject("clearDefaultIntfAvailElmID", 1440));

		// handleIdleInterfaces is added only when the UNMANAGE_IDLE_INTERFACE interface setting
		// reads "true", ignoring case, and the server role is not 1.
		if ((((String) interfacesettings.get("UNMANAGE_IDLE_INTERFACE")).equalsIgnoreCase("true")) && (NmsUtil.getServerRole() != 1))
		{
			taskList.add(new ProblemObject("handleIdleInterfaces", 1440));
		}
		return taskList;
	}

	public ProblemObject reInitializeIntfCount(ProblemObject pObj)
	{
		OpManagerLogger.printLog(1, "ProblemHandler :: Re-Initializing Interface Count.");
		InterfaceHandlingDBUtil.reInitializeIntfCount();
		return pObj;
	}

	/**
	 * The community re-encryption queries collected during the scan are executed before any orphan
	 * interface is deleted through the topology API.
	 */
	public ProblemObject handleOrphanInterfacs(ProblemObject pObj)
	{
		try
		{
			List<String> topoUpdateQueries = new ArrayList<String>();
			List<String> orphanInterfaces = fetchOrphanInterfaces(topoUpdateQueries);
			executeUpdate(topoUpdateQueries);
			deleteOrphanInterfaces(orphanInterfaces);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return pObj;
	}

	public ProblemObject updateTopoObject(ProblemObject pObj)
	{
		DeviceDetailsUtil devdetails = new DeviceDetailsUtil();
		devdetails.updateSnmpDevices();
		return pObj;
	}

	/**
	 * Skipped entirely while network discovery is running; the next daily run tries again.
	 */
	public ProblemObject handleMissingStatPD(ProblemObject pObj)
	{
		if(NetworkDiscovery.getInstance().isDiscoveryInProgress){
			return pObj;
		}
		// Each device that lacks a 'stat' PolledData row becomes one map of poll settings, and
		// that map becomes one INSERT statement.
		List<Map<String, Object>> missingPDList = fetchMissingStatPDs();

		OpManagerLogger.printLog(1, "ProblemHandler  missing stat PD list " + missingPDList);

		List<String> insertQueries = constructPDQuery(missingPDList);

		OpManagerLogger.printLog(1, "ProblemHandler  missing stat insert PDQueries " + insertQueries);

		executeUpdate(insertQueries);

		return pObj;
	}

	/**
	 * Unlike handleMissingStatPD, this job adds the polls through PollAPI rather than raw SQL, so
	 * the poll manager learns about each new IntfStats entry.
	 */
	public ProblemObject handleMissingIntfStatPD(ProblemObject pObj)
	{
		List<Properties> missingPDList = fetchMissingIntfStatPDs();
		updateIntfPD(missingPDList);
		return pObj;
	}

	public ProblemObject handleIdleInterfaces(ProblemObject pObj)
	{

		OpManagerLogger.printLog(1, "ProblemHandler  handleIdleInterfaces ");
		IntfDataPollHandler.getInstance().unManagedIdleInterfaces();
		return pObj;
	}

	public ProblemObject handleMissingAvailElmID(ProblemObject pObj)
	{
		// Maps each MOID with no AvailabilityElementID row to its object name; the name is then
		// used to look up the object's current state.
		Map<Long, String> missingIDList = fetchMissingElementIDs();

		OpManagerLogger.printLog(1, "ProblemHandler  Availability ElementID missingIDList " + missingIDList);

		insertAvailQuery(missingIDList);

		return pObj;
	}

	/**
	 * Removes interface PolledData rows whose agent no longer exists in OpManagerObject. If the
	 * map is null or empty, no DELETE is issued.
	 */
	public ProblemObject clearStaleIntfPDs(ProblemObject pObj)
	{
		try
		{
			Map<Long, String> stalePDs = fetchStaleIntfPDs();
			OpManagerLogger.printLog(1, "ProblemHandler  stale Intf pollIdList " + stalePDs);

			if (stalePDs == null || stalePDs.isEmpty())
			{
				return pObj;
			}

			List<Long> pollIdList = stalePDs.keySet().stream().collect(Collectors.toList());
			// IDs are joined with commas in HashMap order, for example keys 11 and 12 give "DELETE
			// FROM PolledData WHERE ID IN (11,12)".
			String pollIdStr = pollIdList.stream().map(n -> String.valueOf(n)).collect(Collectors.joining(","));
			String query = "DELETE FROM PolledData WHERE ID IN (" + pollIdStr + ")";
			List<String> queryList = new ArrayList<>();
			queryList.add(query);
			executeUpdate(queryList);
		}
		catch (Exception ex)
		{
			OpManagerLogger.printErr(1, "ProblemHandler  clearStaleIntfPDst", ex);
		}
		return pObj;
	}

	/**
	 * Finds interfaces whose IpAddress.PARENTNODE is empty and derives a parent from each
	 * interface name. Only interfaces for which a parent was found get their PARENTNODE updated
	 * and their communities passed to encryptTopoCommunity.
	 */
	public ProblemObject handleInterface(ProblemObject pObj)
	{
		String query = "select IpAddress.NAME,TopoObject.COMMUNITY,TopoObject.WRITECOMMUNITY from IpAddress JOIN TopoObject ON IpAddress.NAME=TopoObject.NAME where IpAddress.PARENTNODE='';";
		ResultSet rs = null;
		String interfaceName = null;
		String interfaces = "";
		List<String[]> parentNodeUpdates = new ArrayList<String[]>();
		List<String> topoUpdateQueries = new ArrayList<String>();
		try
		{
			PreparedStatement preparedStatement = NmsUtil.relapi.getPreparedStatement(query);
			rs = NmsUtil.relapi.executeQuery(preparedStatement);
			while (rs.next())
			{
				interfaceName = rs.getString(1);
				String readCommunity = rs.getString(2);
				String writeCommunity = rs.getString(3);
				// Collected only for the log line after the loop; it ends with a trailing comma.
				interfaces += interfaceName + ",";
				String parentNode = this.getParentNodeForInterface(interfaceName);
				OpManagerLogger.printLog(1, "ProblemHandler :: handleInterface : interfaceName " + interfaceName + " | parentNode : " + parentNode);
				if (parentNode != "")
				{
					parentNodeUpdates.add(new String[] { parentNode, interfaceName });
					encryptTopoCommunity(interfaceName, readCommunity, writeCommunity, topoUpdateQueries);
				}
			}
			OpManagerLogger.printLog(1, "ProblemHandler :: Interfaces with Empty parentnode : " + interfaces);
			// Parent node updates are bound as parameters, one statement per pair, in the order
			// parent then name.
			this.executeParameterizedUpdate("UPDATE IpAddress SET PARENTNODE=? WHERE NAME=?", parentNodeUpdates);
			this.executeUpdate(topoUpdateQueries);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, null);
		}
		
		return pObj;
	}
	
	/**
	 * Returns without change when no probe ID is found. Otherwise every distinct non-empty parent
	 * node that does not end in "." plus the ID is renamed. The new name keeps the text before the
	 * first occurrence of the ID and appends "." plus the ID, so with ID "42" the node "core42"
	 * becomes "core.42".
	 */
	public ProblemObject handleParentNode(ProblemObject pObj)
	{
		try
		{
			String probeID = getProbeID();
			if (probeID == null || probeID.equals(""))
			{
				return pObj;
			}
			ArrayList<String> faultParentNode = getFaultParentNode("." + probeID);
			List<String[]> parentNodeUpdates = new ArrayList<>();
			for (String parentNode : faultParentNode)
			{
				int probeIDIndex = parentNode.indexOf(probeID);
				String tempParentNode = parentNode.substring(0, probeIDIndex) + "." + probeID;
				parentNodeUpdates.add(new String[] { tempParentNode, parentNode });
			}
			this.executeParameterizedUpdate("UPDATE IpAddress SET PARENTNODE=? WHERE PARENTNODE=?", parentNodeUpdates);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return pObj;
	}

	public ProblemObject handleDownTimeSchedule(ProblemObject pObj)
	{
		List<Map<String, Object>> problematicTaskList = fetchProblematicTasks();

		OpManagerLogger.printLog(1, "ProblemHandler  DownTimeSchedule problematicTaskList" + problematicTaskList);

		stopProblematicTask(problematicTaskList);

		return pObj;
	}

	public ProblemObject handleStartTableStrayEntries(ProblemObject pObj)
	{
		handleDownTimeStart();
		handleDependentUnavailableStart();
		handleMaintenanceStart();
		
		return pObj;
	}
	
	/**
	 * Adds to the MANAGEDOBJECTID table every ManagedObject MOID it lacks, except -1, using one
	 * batched prepared statement.
	 */
	public ProblemObject handleMissingMOID(ProblemObject pObj)
	{
		List moidList = new ArrayList();
		moidList = getMissingMOIDList();

		if (!moidList.isEmpty())
		{
			PreparedStatement ps = null;
			boolean isInsert = false;
			try
			{
				String query = "Insert into MANAGEDOBJECTID values (?)";
				ps = NmsUtil.relapi.getPreparedStatement(query);
				OpManagerLogger.printLog(1, "ProblemHandler handleMissingMOID: Going to insert missing MOIDs into MANAGEDOBJECTID.");
				for (int i = 0; i < moidList.size(); i++)
				{
					// The cast needs Long elements, which getMissingMOIDList supplies from
					// rs.getLong.
					long moid = (long) moidList.get(i);
					ps.setLong(1,moid);
					ps.addBatch();
					isInsert = true;
				}
				// isInsert becomes true as soon as one row is batched, so the batch runs whenever
				// the list is non-empty.
				if (isInsert)
				{
					ps.executeBatch();
					OpManagerLogger.printLog(1, "ProblemHandler handleMissingMOID: Successfully added missing MOIDs into MANAGEDOBJECTID table");
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			finally {
				OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(null,ps);
			}
		}
		return pObj;
	}

	/**
	 * Returns the MOIDs found before any failure; a query error is printed and yields a partial or
	 * empty list.
	 */
	private List getMissingMOIDList()
	{
		List<Long> moidList = new ArrayList<Long>();
		String query = "select MOID from ManagedObject where moid not in (Select moid from MANAGEDOBJECTID) and moid != -1";
		ResultSet rs = null;
		try
		{
			PreparedStatement preparedStatement = NmsUtil.relapi.getPreparedStatement(query);
			rs = NmsUtil.relapi.executeQuery(preparedStatement);
			while (rs.next())
			{
				moidList.add(rs.getLong(1));
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally {
			OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs,null);
		}
		OpManagerLogger.printLog(1, "ProblemHandler Missing MOIDs in ManagedObjectID table: " + moidList);
		return moidList;
	}

	/**
	 * Deletes availability element IDs of objects that have an IpAddress entry but no
	 * SnmpInterface entry. The criteria is built on ELEMENTID from the collected MOID array with
	 * comparator code 8.
	 */
	public ProblemObject clearDefaultIntfAvailElmID(ProblemObject pObj)
	{
		List<Long> moidList = getToRemoveMOIDList();
		if (!moidList.isEmpty())
		{
			try
			{
				DataAccess.delete(new Criteria(new Column("AvailabilityElementID", "ELEMENTID"), moidList.toArray(), 8));
				OpManagerLogger.printLog(1, "ProblemHandler clearDefaultIntfAvailElmID: ElementIDs are removed from AvailabilityElementID table");
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		return pObj;
	}
	
	/**
	 * Selects MOIDs whose name is in IpAddress but not in SnmpInterface and that already have an
	 * AvailabilityElementID row.
	 */
	private List getToRemoveMOIDList()
	{
		List<Long> moidList = new ArrayList<Long>();
		String query = "Select moid from Managedobject mo inner join ipaddress ip on ip.name = mo.name where ip.name not in (Select name from SnmpInterface) and moid in (Select ElementID from AvailabilityElementID)";
		ResultSet rs = null;
		try
		{
			PreparedStatement preparedStatement = NmsUtil.relapi.getPreparedStatement(query);
			rs = NmsUtil.relapi.executeQuery(preparedStatement);
			while (rs.next())
			{
				moidList.add(rs.getLong(1));
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally {
			OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs,null);
		}
		OpManagerLogger.printLog(1, "ProblemHandler ElementIDs to be removed from AvailabilityElementID table: " + moidList);
		return moidList;
	}
	
	/**
	 * Gives each repeating calendar schedule still sitting at a very early TI_SCHEDULETIME a newly
	 * calculated next run time.
	 */
	public ProblemObject handleDailyWeeklyDowntimeSchedule(ProblemObject pObj)
	{
		DataObject problematicSchedulesDO = fetchProblematicSchedulesDO();

		OpManagerLogger.printLog(1, "ProblemHandler Daily Weekly DownTimeSchedule problematicScheduleDO:" + problematicSchedulesDO);

		scheduleProblematicSchedules(problematicSchedulesDO);

		return pObj;
	}

	/**
	 * Matches TaskInput rows joined to a CalendarSchedule whose repeat frequency does not start
	 * with "Once" and whose schedule time is at or before the fixed cutoff in the query. On
	 * failure the empty DataObject created here is returned.
	 */
	private DataObject fetchProblematicSchedulesDO()
	{
		DataObject TaskInput = new DataObject();
		try
		{
			String taskInputsql = "select ti.TI_INSTANCEID, ti.TI_SCHEDULEID, ti.TI_SCHEDULETIME, ti.TI_EXECUTION_START_TIME,ti.TI_EXECUTION_FINISH_TIME, ti.TI_ADMIN_STATUS, ti.TI_OPERATIONAL_STATUS from TaskInput ti INNER JOIN CalendarSchedule ON ti.TI_SCHEDULEID = CalendarSchedule.CS_SCHEDULEID Where ti.TI_SCHEDULETIME <= '1970-12-30 23:59:59.999' AND CS_REPEAT_FREQUENCY not like 'Once%'";
			TaskInput = PersistenceUtil.constructDO(taskInputsql, "TaskInput", null, null);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return TaskInput;
	}

	/**
	 * Each row is recalculated in its own try block, so one bad schedule does not block the
	 * others. The whole DataObject is written back after every row update.
	 */
	private void scheduleProblematicSchedules(DataObject problematicSchedulesDO)
	{
		if (!problematicSchedulesDO.isEmpty() && problematicSchedulesDO.containsTable("TaskInput"))
		{
			List rowsList = problematicSchedulesDO.getRows("TaskInput");
			for (int i = 0; i < rowsList.size(); i++)
			{
				try
				{
					Row taskInputRow = (Row) rowsList.get(i);
					Long scheduleID = (Long) taskInputRow.get("TI_SCHEDULEID");
					DataObject scheduleDO = PersistenceUtil.getSchedule(scheduleID, true);
					// The next time is computed from the schedule definition with a base of -1,
					// then stored as a Timestamp in TI_SCHEDULETIME.
					Long nextScheduleTime = ScheduleUtil.calculateNextScheduleTime(scheduleDO, new Long(-1), true);
					taskInputRow.set("TI_SCHEDULETIME", new Timestamp(nextScheduleTime));
					problematicSchedulesDO.updateRow(taskInputRow);
					PersistenceUtil.updateTaskInput(problematicSchedulesDO);
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
			}
		}
	}

	/**
	 * Scans interfaces whose PARENTNODE is absent from OpManagerObject. Every row is sent to
	 * encryptTopoCommunity, but only names with at least two distinct dashes are returned for
	 * deletion.
	 */
	public static List<String> fetchOrphanInterfaces(List<String> topoUpdateQueries)
	{
		List<String> orphanInterfaces = new ArrayList<String>();
		String query = "SELECT IpAddress.NAME,TopoObject.COMMUNITY,TopoObject.WRITECOMMUNITY FROM IpAddress JOIN TopoObject ON IpAddress.NAME=TopoObject.NAME WHERE IpAddress.PARENTNODE NOT IN (SELECT NAME FROM OpManagerObject)";
		ResultSet rs = null;
		String interfaceName = null;
		try
		{
			OpManagerLogger.printLog(1, "ProblemHandler  fetchOrphanInterfaces query" + query);
			PreparedStatement preparedStatement = NmsUtil.relapi.getPreparedStatement(query);
			rs = NmsUtil.relapi.executeQuery(preparedStatement);
			while (rs.next())
			{
				interfaceName = rs.getString(1);
				String readCommunity = rs.getString(2);
				String writeCommunity = rs.getString(3);
				// Requires a first dash and a last dash at different positions: "IF-sw1-7"
				// qualifies, while "sw1-7" and "sw1" do not.
				if (interfaceName.indexOf("-") != -1 && interfaceName.indexOf("-") != interfaceName.lastIndexOf("-"))
				{
					orphanInterfaces.add(interfaceName);
				}
				OpManagerLogger.printLog(1, "ProblemHandler.java :: fetchOrphanInterfaces : interfaceName : " + interfaceName);

				encryptTopoCommunity(interfaceName, readCommunity, writeCommunity, topoUpdateQueries);
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, null);
		}
		return orphanInterfaces;
	}

	/**
	 * Deletes each named interface through TopoAPI, skipping names no longer found. The interface
	 * counter is decremented only when the deleted object was managed, so the count tracks managed
	 * interfaces only.
	 */
	public static void deleteOrphanInterfaces(List<String> orphanInterfaces)
	{
		OpManagerLogger.printLog(1, "ProblemHandler :: orphanInterface List : " + orphanInterfaces);
		TopoAPI topoAPI = (TopoAPI) NmsUtil.getAPI("TopoAPI");
		for (String intfName : orphanInterfaces)
		{
			try
			{
				ManagedObject interfaceToDelete = topoAPI.getByName(intfName);
				if(interfaceToDelete != null)
				{
					// Read before deleteObject so the managed flag comes from the object as it was
					// before removal.
					boolean isManaged = interfaceToDelete.getManaged();
					topoAPI.deleteObject(interfaceToDelete, false, false);
					if (isManaged)
					{
						InterfaceHandlingDBUtil.decrementIntfCount();
					}
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Adds an UPDATE query only for rows whose read community does not decrypt with the
	 * TOPOLOGY_COMMUNITY key. Nothing is added while the isDataPrePopulationStart system property
	 * is "true".
	 */
	public static void encryptTopoCommunity(String interfaceName, String readCommunity, String writeCommunity, List<String> topoUpdateQueries)
	{
		if (("true").equals(System.getProperty("isDataPrePopulationStart")))
		{
			return;
		}
		String key = ITOMSecurityUtil.getInstance().getModuleSpecificEARKey("TOPOLOGY_COMMUNITY");
		try
		{
			// The decrypted value is discarded; this call only tests whether the stored value is
			// already ciphertext.
			ITOMSecurityUtil.getInstance().decryptWithKey(key, readCommunity);
		}
		catch (java.lang.StringIndexOutOfBoundsException ex)
		{
			// Decryption failure means the community is still stored in plain text
			DefaultLogger.INTF_DEBUG.printLog(Level.INFO, "ENCRYPTING COMMUNITY FOR INTERFACE " + interfaceName);
			// Both read and write communities are encrypted with the same module key and written
			// in one statement keyed by the interface name.
			String cipherCommunity = ITOMSecurityUtil.getInstance().encryptWithKey(key, readCommunity);
			String cipherWriteCommunity = ITOMSecurityUtil.getInstance().encryptWithKey(key, writeCommunity);
			String updateQuery = "UPDATE TopoObject SET COMMUNITY='" + sqlLiteral(cipherCommunity) + "',WRITECOMMUNITY='" + sqlLiteral(cipherWriteCommunity) + "' where NAME='" + sqlLiteral(interfaceName) + "';";
			topoUpdateQueries.add(updateQuery);
		}
		catch (java.lang.Exception e)
		{
		}
	}

	/**
	 * Doubles single quotes for embedding in a quoted SQL literal, for example it's becomes it''s.
	 * String.valueOf turns a null into the text "null".
	 */
	private static String sqlLiteral(String value)
	{
		return String.valueOf(value).replace("'", "''");
	}

	/**
	 * Derives a parent device name from the text between the first and last dash. With
	 * "IF-host-3.42" that gives "host", and because the last dot comes after the last dash, ".42"
	 * is appended to make "host.42". If no such device exists, everything after the first dash
	 * ("host-3.42") is tried. If that fails too, "" is returned. A name without a dash yields "".
	 */
	public String getParentNodeForInterface(String interfaceName)
	{
		int startIndex = interfaceName.indexOf("-");
		int endIndex = interfaceName.lastIndexOf("-");
		String parentNode = "";
		if (startIndex != -1 && endIndex != -1 && endIndex > startIndex)
		{
			parentNode = interfaceName.substring(startIndex + 1, endIndex);
			int dotIndex = interfaceName.lastIndexOf(".");
			if (dotIndex > endIndex)
			{
				parentNode += interfaceName.substring(dotIndex);
			}
		}
		if (!OpManagerUtil.getInstance().isDeviceExist(parentNode, parentNode) && startIndex != -1)
		{
			parentNode = interfaceName.substring(startIndex + 1);
			if(!OpManagerUtil.getInstance().isDeviceExist(parentNode, parentNode))
			{
				return "";
			}
		}
		return parentNode;
	}

	/**
	 * Collects the settings needed to create a 'stat' PolledData row for each managed object that
	 * has none, joined across TopoObject, Node, OpManagerObject and CategoryDefinition. The map
	 * keys here are the ones constructPDQuery reads back.
	 */
	public List<Map<String, Object>> fetchMissingStatPDs()
	{
		String query = "SELECT mo.NAME,mo.POLLINTERVAL, mo.MANAGED, mo.TYPE, tp.SNMPTIMEOUT, tp.SNMPRETRIES, tp.VERSION, tp.SNMPPORT, tp.OWNERNAME, tp.COMMUNITY, node.DNSNAME, cd.POLICYNAME FROM ManagedObject mo inner join TopoObject tp on tp.NAME=mo.NAME INNER JOIN Node on Node.NAME=mo.NAME INNER JOIN OpManagerObject oo ON oo.NAME=mo.NAME INNER JOIN CategoryDefinition cd ON cd.CATEGORYNAME=oo.CATEGORY WHERE mo.NAME NOT IN (SELECT AGENT FROM PolledData WHERE NAME='stat')";
		ResultSet rs = null;
		List<Map<String, Object>> missingPDList = new ArrayList<Map<String, Object>>();
		try
		{
			OpManagerLogger.printLog(1, "ProblemHandler  fetchMissingStatPDs query" + query);
			PreparedStatement preparedStatement = NmsUtil.relapi.getPreparedStatement(query);
			rs = NmsUtil.relapi.executeQuery(preparedStatement);
			while (rs.next())
			{
				Map<String, Object> missingStat = new HashMap<String, Object>();
				missingStat.put("name", rs.getString(1));
				missingStat.put("interval", rs.getInt(2));
				missingStat.put("isManaged", rs.getString(3));
				missingStat.put("type", rs.getString(4));
				missingStat.put("timeout", rs.getInt(5));
				missingStat.put("retries", rs.getInt(6));
				missingStat.put("version", rs.getString(7));
				missingStat.put("port", rs.getInt(8));
				missingStat.put("ownername", rs.getString(9));
				missingStat.put("community", rs.getString(10));
				missingStat.put("dnsName", rs.getString(11));
				missingStat.put("policyName", rs.getString(12));
				missingPDList.add(missingStat);
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, null);
		}
		return missingPDList;
	}

	/**
	 * Builds one Properties per interface with no 'IntfStats' PolledData row, ready for
	 * PolledData.setProperties. It returns an empty list during data prepopulation.
	 */
	public List<Properties> fetchMissingIntfStatPDs()
	{
		String query = "select ip.PARENTNODE,tObj.COMMUNITY,mo.POLLINTERVAL,mo.MANAGED,mo.MOID,tObj.SNMPPORT,Node.DNSNAME,sn.IFINDEX,tObj.OWNERNAME,mo.NAME parentObj,tObj.VERSION,tObj.SNMPTIMEOUT, tObj.SNMPRETRIES, tObj.USERNAME from ManagedObject mo JOIN SnmpInterface sn ON sn.NAME=mo.NAME JOIN TopoObject tObj ON tObj.NAME=mo.NAME JOIN IpAddress ip ON mo.NAME=ip.NAME JOIN Node ON ip.PARENTNODE=Node.NAME WHERE mo.NAME NOT IN (SELECT PARENTOBJ FROM PolledData WHERE NAME='IntfStats') AND mo.TYPE='Interface'";
		ResultSet rs = null;
		List<Properties> missingPDList = new ArrayList<Properties>();
		try
		{
			OpManagerLogger.printLog(1, "ProblemHandler  fetchMissingStatPDs query : " + query);
			if (("true").equals(System.getProperty("isDataPrePopulationStart")))
			{
				return missingPDList;
			}

			String key = ITOMSecurityUtil.getInstance().getModuleSpecificEARKey("TOPOLOGY_COMMUNITY");
			PreparedStatement preparedStatement = NmsUtil.relapi.getPreparedStatement(query);
			rs = NmsUtil.relapi.executeQuery(preparedStatement);
			while (rs.next())
			{
				Properties polledDataProp = new Properties();
				polledDataProp.setProperty("agent", rs.getString(1));

				String community = rs.getString(2);
				try
				{
					// If decryption fails, the community keeps the value as stored in TopoObject.
					community = ITOMSecurityUtil.getInstance().decryptWithKey(key, community);
				}
				catch (Exception ex)
				{
					DefaultLogger.INTF_DEBUG.printErr(Level.INFO, "Exception while decrypting community : ", ex);
				}

				polledDataProp.setProperty("community", community);
				polledDataProp.setProperty("period", rs.getInt(3) + "");
				polledDataProp.setProperty("active", rs.getString(4));
				// The OID is the fixed prefix plus the interface MOID, so MOID 1234 gives
				// "2.2.1.10.1234".
				polledDataProp.setProperty("oid", "2.2.1.10." + rs.getLong(5));
				polledDataProp.setProperty("port", rs.getInt(6) + "");
				polledDataProp.setProperty("dnsName", rs.getString(7));
				// suffix holds the interface IFINDEX, and agent holds the parent node from
				// IpAddress.
				polledDataProp.setProperty("suffix", rs.getLong(8) + "");
				polledDataProp.setProperty("ownerName", rs.getString(9));
				polledDataProp.setProperty("parentObj", rs.getString(10));
				polledDataProp.setProperty("snmpVersion", rs.getString(11));
				polledDataProp.setProperty("snmpTimeout", rs.getInt(12) + "");
				polledDataProp.setProperty("snmpRetries", rs.getInt(13) + "");
				polledDataProp.setProperty("userName", rs.getString(14));

				polledDataProp.setProperty("name", "IntfStats");
				polledDataProp.setProperty("previousSeverity", "5");
				polledDataProp.setProperty("numericType", "-1");
				polledDataProp.setProperty("webNMS", "NULL");
				polledDataProp.setProperty("policyName", "IntfTemplate_InterfaceTraffic");
				polledDataProp.setProperty("thresholdList", "");
				polledDataProp.setProperty("statsDataTableName", "STATSDATA%");
				polledDataProp.setProperty("protocol", "INTF");
				polledDataProp.setProperty("save", "false");

				missingPDList.add(polledDataProp);
			}
		}
		catch (Exception ex)
		{
			DefaultLogger.INTF_DEBUG.printErr(Level.INFO, "Exception while fetching IntfPD : ", ex);
		}
		finally
		{
			OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, null);
		}
		return missingPDList;
	}

	/**
	 * Turns each missing-stat map into a full PolledData INSERT with many fixed column values.
	 * Every string from the database goes through sqlLiteral.
	 */
	private List<String> constructPDQuery(List<Map<String, Object>> missingPDList)
	{
		List<String> insertQueries = new ArrayList<String>();

		int serverRole = NmsUtil.getServerRole();

		for (Map<String, Object> missingPD : missingPDList)
		{
			String name = (String) missingPD.get("name");
			int interval = (int) missingPD.get("interval");
			String active = (String) missingPD.get("isManaged");
			// When the server role is 1, every inserted poll is inactive, whatever the device's
			// managed flag.
			if (serverRole == 1)
			{
				active = "false";
			}
			String type = (String) missingPD.get("type");
			int timeout = (int) missingPD.get("timeout");
			int retries = (int) missingPD.get("retries");
			String version = (String) missingPD.get("version");
			int port = (int) missingPD.get("port");
			String ownername = (String) missingPD.get("ownername");
			String community = (String) missingPD.get("community");
			String dnsName = (String) missingPD.get("dnsName");
			String policyName = (String) missingPD.get("policyName");
			
			// The first poll is set 300000 ms, that is five minutes, after now.
			long timeVal =  System.currentTimeMillis() + 300000;
			// Each row takes a fresh ID from the poll manager so that inserted rows do not share
			// an ID.
			long pollId = PollMgr.getNextPollId();
			
			String pd = new StringBuilder().append("INSERT INTO PolledData (NAME, ID, AGENT, COMMUNITY, PERIOD, ACTIVE, OID, LOGDIRECTLY, LOGFILE, SSAVE, THRESHOLD, ISMULTIPLEPOLLEDDATA, PREVIOUSSEVERITY, NUMERICTYPE, SAVEABSOLUTES, TIMEAVG, PORT, WEBNMS, GROUPNAME, LASTCOUNTERVALUE, LASTTIMEVALUE, TIMEVAL, POLICYNAME, THRESHOLDLIST, DNSNAME, SUFFIX, STATSDATATABLENAME, POLLERNAME, FAILURECOUNT, FAILURETHRESHOLD, OWNERNAME, PARENTOBJ, PROTOCOL, SAVEPOLLCOUNT, CURRENTSAVECOUNT, SAVEONTHRESHOLD, SNMPVERSION, USERNAME, CONTEXTNAME, SNMPTIMEOUT, SNMPRETRIES, REPORTSERVER) VALUES ")
			.append("('stat',").append(pollId).append(", '").append(sqlLiteral(name)).append("',' ")
			.append(sqlLiteral(community)).append("', ").append(interval).append(", '").append(sqlLiteral(active))
			.append("', '2.2.1.16','false','', 'true','false','true',").append(5).append(",").append(-1).append(",'false','false',")
			.append(port).append(",'','default',").append(0).append(",").append(0).append(", ").append(timeVal).append(",'").append(sqlLiteral(policyName))
			.append("','','").append(sqlLiteral(dnsName)).append("','','STATSDATA%','',").append(0).append(",")
			.append(1).append(",'").append(sqlLiteral(ownername)).append("','").append(sqlLiteral(name)).append("','SPOLL',")
			.append(1).append(",").append(0).append(",'false','").append(sqlLiteral(version)).append("','','',")
			.append(timeout).append(",").append(retries).append(",'' )").toString();
			insertQueries.add(pd);
		}
		return insertQueries;
	}

	/**
	 * Adds each interface poll separately through PollAPI, with its first poll five minutes ahead.
	 * A failure on one entry is logged and the loop moves on to the next.
	 */
	private void updateIntfPD(List<Properties> missingPDList)
	{
		List<String> insertQueries = new ArrayList<String>();
		try
		{
			PollAPI pollAPI = getPollAPI();

			for (Properties polledDataProp : missingPDList)
			{

				long timeVal = System.currentTimeMillis() + 300000;
				polledDataProp.setProperty("timeVal", timeVal + "");

				try
				{
					PolledData pd = new PolledData();
					pd.setProperties(polledDataProp);
					pollAPI.addPoll(pd);
				}
				catch (Exception e)
				{
					DefaultLogger.INTF_DEBUG.printErr(Level.INFO, "Exception while updating IntfPD : ", e);
				}
			}
		}
		catch (Exception e)
		{
			DefaultLogger.INTF_DEBUG.printErr(Level.INFO, "Exception while updating IntfPD : ", e);
		}
	}

	/**
	 * Sleeps in 100 ms steps while the API is null or not yet initialized, so the calling task
	 * thread blocks until then.
	 */
	private PollAPI getPollAPI()
	{
		PollAPI pollAPI = null;
		try
		{
			pollAPI = (PollAPI) NmsUtil.getAPI("PollAPI");
			while (pollAPI == null || !pollAPI.isInitialized())
			{
				try
				{
					Thread.sleep(100);
				}
				catch (Exception ex)
				{
					DefaultLogger.INTF_DEBUG.printErr(Level.INFO, "Exception while getting PollAPI : ", ex);
				}
			}
		}
		catch (Exception ex)
		{
			DefaultLogger.INTF_DEBUG.printErr(Level.INFO, "Exception while getting PollAPI : ", ex);
		}
		return pollAPI;
	}

	private Map<Long, String> fetchMissingElementIDs()
	{
		String query = "SELECT MOID,ManagedObject.NAME FROM ManagedObject INNER JOIN OpManagerObject ON ManagedObject.NAME=OpManagerObject.NAME WHERE MOID NOT IN (SELECT ELEMENTID FROM AvailabilityElementID) AND MOID != -1";
		return this.fetchIDList(query);
	}

	private Map<Long, String> fetchStaleIntfPDs()
	{
		String query = "SELECT ID,PARENTOBJ FROM PolledData WHERE PROTOCOL='INTF' AND AGENT NOT IN (SELECT NAME FROM OpManagerObject)";
		return this.fetchIDList(query);
	}

	/**
	 * Maps column 1 as a long to column 2 as a string; a repeated ID keeps its last value. A query
	 * error is printed and whatever was read so far is returned.
	 */
	private Map<Long, String> fetchIDList(String query)
	{
		ResultSet rs = null;
		Map<Long, String> missingIDList = new HashMap<Long, String>();
		try
		{
			PreparedStatement preparedStatement = NmsUtil.relapi.getPreparedStatement(query);
			rs = NmsUtil.relapi.executeQuery(preparedStatement);
			while (rs.next())
			{
				missingIDList.put(rs.getLong(1), rs.getString(2));
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, null);
		}
		return missingIDList;
	}

	/**
	 * addAvailabilityElement catches its own exceptions, so one failed element does not stop the
	 * rest of the map.
	 */
	private void insertAvailQuery(Map<Long, String> missingIDList)
	{
		try
		{
			for (Map.Entry<Long, String> entry : missingIDList.entrySet())
			{
				Long elementID = entry.getKey();
				String moName = entry.getValue();
				addAvailabilityElement(elementID, moName);
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Inserts the AvailabilityElementID row first and then loads the object by name. An unmanaged
	 * object gets an on-hold period started. A managed object in state 2 gets a down period
	 * started, both timed at currTime. If the object is not found, the row stays inserted and no
	 * period is started.
	 */
	public void addAvailabilityElement(Long elementID, String moName){
		try{
			com.adventnet.persistence.DataObject availDO = new WritableDataObject();
			com.adventnet.persistence.Row elmRow = new com.adventnet.persistence.Row("AvailabilityElementID");
			elmRow.set("ELEMENTID", elementID);
			availDO.addRow(elmRow);
			DataAccess.add(availDO);
			long currTime = System.currentTimeMillis();
			OpManagerObject mo = OpManagerDBUtil.getInstance().getMO(moName);
			if(mo == null)
			{
				return;
			}
			if(!(mo.getManaged()))
			{
				AvailabilityHandler.getInstance().startOnHold(mo.getMoID(), currTime);
			}
			else if(mo.getState() == 2)
			{
				AvailabilityHandler.getInstance().startDownState(mo.getMoID(),currTime);
			}
			OpManagerLogger.printLog(1, "Missing Element ID added into AvailabilityElementID-> " + moName);
		}catch(Exception ex){
			ex.printStackTrace();
			OpManagerLogger.printErr(1, "Failed to add missing Element ID added into AvailabilityElementID-> " + moName, ex);
		}
	}
	
	/**
	 * Keeps OnceOnly maintenance schedules of enabled tasks whose computed start time is not in
	 * the future. Each returned map is one element of a task, so a task covering three devices
	 * yields three entries.
	 */
	private List<Map<String, Object>> fetchProblematicTasks()
	{
		String query = "select MS_INSTANCEID,MS_NAME,CS_TIME_OF_DAY,CS_DAY_OF_WEEK,CS_DATE_OF_MONTH,CS_MONTH_OF_YEAR,CS_YEAR_OF_DECADE,ELEMENTID,NAME  from MaintenanceTask inner join CalendarSchedule on MaintenanceTask.MS_MANAGE_SCHEDULEID = CalendarSchedule.CS_SCHEDULEID  inner join ElementsOnMaintenance on MaintenanceTask.MS_INSTANCEID=ElementsOnMaintenance .TASKID  inner join ManagedObject ON ManagedObject.MOID=ElementsOnMaintenance.ELEMENTID where cs_repeat_frequency like 'OnceOnly%' and cs_scheduleid in (select MS_MANAGE_SCHEDULEID from MaintenanceTask where MS_STATUS='Enabled');";
		ResultSet rs = null;
		List<Map<String, Object>> missingIDList = new ArrayList<Map<String, Object>>();
		try
		{
			rs = NmsUtil.relapi.executeQuery(NmsUtil.relapi.getPreparedStatement(query));
			while (rs.next())
			{
				long min = rs.getLong("CS_TIME_OF_DAY");
				int month = rs.getInt("CS_MONTH_OF_YEAR");
				int year = rs.getInt("CS_YEAR_OF_DECADE");
				int date_l = rs.getInt("CS_DATE_OF_MONTH");
				long time = getDate(min, month, year, date_l);
				if (time > System.currentTimeMillis())
				{
					continue;
				}
				Map<String, Object> problemanticTasks = new HashMap<String, Object>();
				long ms_ID = rs.getLong("MS_INSTANCEID");
				String ms_Name = rs.getString("MS_NAME");
				long elementID = rs.getLong("ELEMENTID");
				String name = rs.getString("NAME");
				problemanticTasks.put("ms_ID", ms_ID);
				problemanticTasks.put("ms_Name", ms_Name);
				problemanticTasks.put("elementID", elementID);
				problemanticTasks.put("name", name);
				missingIDList.add(problemanticTasks);
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, null);
		}

		OpManagerLogger.printLog(1, "ProblemHandler Problematic DownTime schedules " + missingIDList);

		return missingIDList;
	}

	/**
	 * Builds a Calendar date at midnight and then sets MINUTE to the stored time of day. The
	 * default Calendar is lenient, so minutes roll into hours: 90 gives 01:30. The month value is
	 * passed straight into the Calendar month field.
	 */
	private long getDate(long min, int month, int year, int date_l) throws Exception
	{
		Calendar cal = Calendar.getInstance();
		cal.set(year, month, date_l, 00, 00, 00);
		cal.set(Calendar.MINUTE, Integer.parseInt(min + ""));
		long val = cal.getTimeInMillis();
		return val;
	}

	/**
	 * Ends maintenance for each device name of each stale task; elementID is read but the call
	 * uses only the name and task ID.
	 */
	private void stopProblematicTask(List<Map<String, Object>> missingIDList)
	{
		for (Map<String, Object> taskMap : missingIDList)
		{
			long taskId = (long) taskMap.get("ms_ID");
			long elementID = (long) taskMap.get("elementID");
			String name = (String) taskMap.get("name");
			DoMaintenance doMaintenance = new DoMaintenance();
			doMaintenance.endMaintenance(name, taskId);
			OpManagerLogger.printLog(1, "ProblemHandler endMaintenance called for the device " + name);
		}
	}

	/**
	 * First asks AvailabilityHandler to close the down period of each object in DownTimeStart that
	 * is no longer in state 2. It then re-reads the table and deletes any rows still left for such
	 * objects, so stray entries go away even if endDownState did not remove them.
	 */
	private void handleDownTimeStart()
	{
		List<Long> staleIds = fetchStaleEntries("DownTimeStart");
		OpManagerLogger.printLog(1, "ProblemHandler handleDownTimeStart staleIds " + staleIds);
		AvailabilityHandler handler = AvailabilityHandler.getInstance();
		long time = System.currentTimeMillis();
		for (Long id : staleIds)
		{
			handler.endDownState(id, time);
			OpManagerLogger.printLog(1, "ProblemHandler endDownState " + id);
		}
		List<Long> missedIds = fetchStaleEntries("DownTimeStart");
		if (!missedIds.isEmpty())
		{
			ResultSet rs = null;
			try
			{
				// Joins the IDs with commas and no trailing comma, for example [5, 9] gives "5,9".
				StringBuilder sb = new StringBuilder();
				int size = missedIds.size();
				for (int i=0; i<size; i++)
				{
					sb.append(missedIds.get(i));
					if (i!=size-1)
					{
						sb.append(",");
					}
				}
				rs = NmsUtil.relapi.executeQuery(NmsUtil.relapi.getPreparedStatement("delete from DownTimeStart" + " where "+"ELEMENTID"+" in (" + sb.toString() + ")"));
				OpManagerLogger.printLog(1, "ProblemHandler Deleted " + "DownyimeStart" + " entries for " + sb.toString());
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
			finally
			{
				OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, null);
			}
		}
	}

	/**
	 * Same two-pass cleanup as handleDownTimeStart, applied to DependentUnavailableStart rows
	 * whose object is not in state 3.
	 */
	private void handleDependentUnavailableStart()
	{
		List<Long> staleIds = fetchStaleEntries("DependentUnavailableStart");
		OpManagerLogger.printLog(1, "ProblemHandler handleDependentUnavailableStart staleIds " + staleIds);
		AvailabilityHandler handler = AvailabilityHandler.getInstance();
		long time = System.currentTimeMillis();
		for (Long id : staleIds)
		{
			handler.endDependentUnavailable(id, time);
			OpManagerLogger.printLog(1, "ProblemHandler endDependentUnavailable " + id);
		}
		List<Long> missedIds = fetchStaleEntries("DependentUnavailableStart");
		if (!missedIds.isEmpty())
		{
			ResultSet rs = null;
			try
			{
				StringBuilder sb = new StringBuilder();
				int size = missedIds.size();
				for (int i=0; i<size; i++)
				{
					sb.append(missedIds.get(i));
					if (i!=size-1)
					{
						sb.append(",");
					}
				}
				rs = NmsUtil.relapi.executeQuery(NmsUtil.relapi.getPreparedStatement("delete from DependentUnavailableStart" + " where "+"ELEMENTID"+" in (" + sb.toString() + ")"));
				OpManagerLogger.printLog(1, "ProblemHandler Deleted " + "DependentUnavailableStart" + " entries for " + sb.toString());
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
			finally
			{
				OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, null);
			}
		}
	}

	/**
	 * Same two-pass cleanup as handleDownTimeStart, applied to MaintenanceStart rows whose object
	 * is not in state 5.
	 */
	private void handleMaintenanceStart()
	{
		List<Long> staleIds = fetchStaleEntries("MaintenanceStart");
		OpManagerLogger.printLog(1, "ProblemHandler handleMaintenanceStart staleIds " + staleIds);
		AvailabilityHandler handler = AvailabilityHandler.getInstance();
		long time = System.currentTimeMillis();
		for (Long id : staleIds)
		{
			handler.endMaintenance(id, time);
			OpManagerLogger.printLog(1, "ProblemHandler endMaintenance " + id);
		}
		List<Long> missedIds = fetchStaleEntries("MaintenanceStart");
		if (!missedIds.isEmpty())
		{
			ResultSet rs = null;
			try
			{
				StringBuilder sb = new StringBuilder();
				int size = missedIds.size();
				for (int i=0; i<size; i++)
				{
					sb.append(missedIds.get(i));
					if (i!=size-1)
					{
						sb.append(",");
					}
				}
				rs = NmsUtil.relapi.executeQuery(NmsUtil.relapi.getPreparedStatement("delete from MaintenanceStart" + " where "+"ELEMENTID"+" in (" + sb.toString() + ")"));
				OpManagerLogger.printLog(1, "ProblemHandler Deleted " + "MaintenanceStart" + " entries for " + sb.toString());
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
			finally
			{
				OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, null);
			}
		}
	}
	
	/**
	 * Selects MOIDs that have a row in the given start table but whose ManagedObject STATE differs
	 * from the state paired with that table: 2, 3 or 5. Any other table name returns an empty list
	 * without querying.
	 */
	private List<Long> fetchStaleEntries(String tableName)
	{
		String query = null;
		List<Long> staleList = new ArrayList<>();
		if (tableName.equals("DownTimeStart"))
		{
			query = "SELECT "+"MOID"+" FROM "+"ManagedObject"+" INNER JOIN "+"OpManagerObject"+" ON "+"ManagedObject"+".NAME="+"OpManagerObject"+".NAME"+" INNER JOIN "+"DownTimeStart"+" ON "+"ManagedObject"+"."+"MOID"+"="+"DownTimeStart"+".ELEMENTID"+" WHERE "+"ManagedObject"+" .STATE != 2";
		}
		else if (tableName.equals("DependentUnavailableStart"))
		{
			query = "SELECT "+"MOID"+" FROM "+"ManagedObject"+" INNER JOIN "+"OpManagerObject"+" ON "+"ManagedObject"+".NAME="+"OpManagerObject"+".NAME"+" INNER JOIN "+"DependentUnavailableStart"+" ON "+"DependentUnavailableStart"+".ELEMENTID="+"ManagedObject"+"."+"MOID"+" WHERE "+"ManagedObject"+" .STATE !=3";
		}
		else if (tableName.equals("MaintenanceStart"))
		{
			query = "SELECT "+"MOID"+" FROM "+"ManagedObject"+" INNER JOIN "+"OpManagerObject"+" ON "+"ManagedObject"+".NAME="+"OpManagerObject"+".NAME"+" INNER JOIN "+"MaintenanceStart"+" ON "+"MaintenanceStart"+".ELEMENTID="+"ManagedObject"+"."+"MOID"+" WHERE "+"ManagedObject"+".STATE != 5";
		}
		if (query == null)
		{
			return staleList;
		}
		ResultSet rs = null;
		try
		{
			rs = NmsUtil.relapi.executeQuery(NmsUtil.relapi.getPreparedStatement(query));
			while (rs.next())
			{
				staleList.add(rs.getLong(1));
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, null);
		}
		return staleList;
	}

	/**
	 * Runs each statement separately, so one failure does not stop the rest. The result is false
	 * if any statement failed and true for an empty list.
	 */
	public boolean executeUpdate(List<String> queryList)
	{
		boolean flag = true;
		for (String query : queryList)
		{
			try
			{
				PreparedStatement preparedStatement = NmsUtil.relapi.getPreparedStatement(query);
				preparedStatement.executeUpdate();
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
				flag = false;
			}
		}
		return flag;
	}

	/**
	 * Prepares the same SQL for each parameter array and binds its strings to placeholders 1, 2
	 * and so on in array order. The result is false if any execution failed.
	 */
	private boolean executeParameterizedUpdate(String query, List<String[]> paramsList)
	{
		boolean flag = true;
		for (String[] params : paramsList)
		{
			try
			{
				PreparedStatement preparedStatement = NmsUtil.relapi.getPreparedStatement(query);
				for (int i = 0; i < params.length; i++)
				{
					preparedStatement.setString(i + 1, params[i]);
				}
				preparedStatement.executeUpdate();
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
				flag = false;
			}
		}
		return flag;
	}

	/**
	 * Returns the MOID of the first ManagedObject of type 'Region' as text, or "" when there is
	 * none or the query fails.
	 */
	public static String getProbeID()
	{
		String query = "SELECT MOID FROM ManagedObject WHERE TYPE='Region'";
		ResultSet rs = null;
		try
		{
			PreparedStatement preparedStatement = NmsUtil.relapi.getPreparedStatement(query);
			rs = NmsUtil.relapi.executeQuery(preparedStatement);
			if (rs.next())
			{
				return rs.getString(1);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, null);
		}
		return "";
	}

	/**
	 * The caller passes "." plus the ID, so the pattern "%.42" excludes parent nodes already
	 * ending in ".42" and returns the distinct non-empty others.
	 */
	public static ArrayList<String> getFaultParentNode(String probeID)
	{
		String query = "select DISTINCT PARENTNODE from IpAddress where PARENTNODE!='' AND PARENTNODE NOT LIKE ? ";
		PreparedStatement ps = null;
		ArrayList<String> list = new ArrayList<>();
		ResultSet rs = null;
		try
		{
			ps = NmsUtil.relapi.getPreparedStatement(query);
			ps.setString(1, new StringBuilder().append("%").append(probeID).toString());
			rs = NmsUtil.relapi.executeQuery(ps);
			while (rs.next())
			{
				list.add(rs.getString(1));
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
		}
		return list;
	}
}
