/*
 * Runs a worker loop that takes each task input from TimeMap and finds the MaintenanceTask row
 * whose manage or unmanage schedule ID matches the task's schedule. It then applies that task to
 * every device listed for it in MaintenanceDevices, through DoMaintenance. Start and finish
 * timestamps are written on the task input row, the data store listener is notified, and a
 * maintenance report message is produced. The loop continues until destroy clears the running
 * flag.
 */
package com.adventnet.me.opmanager.server.scheduler;

import com.adventnet.management.log.LogMgr;
import com.adventnet.management.log.LogUser;
import com.adventnet.me.opmanager.server.scheduler.persistence.DataObject;
import com.adventnet.me.opmanager.server.scheduler.persistence.PersistenceUtil;
import com.adventnet.me.opmanager.server.scheduler.persistence.Row;
import com.adventnet.me.opmanager.server.util.TopoDBUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class ScheduleExecutor implements Runnable
{
	/**
	 * Checked only before each task, so a task already in progress finishes after destroy is
	 * called.
	 */
	private boolean running = true;
	private static LogUser out = LogMgr.MISCUSER;
	private static LogUser err = LogMgr.MISCERR;
	DoMaintenance doMain=null;
	public ScheduleExecutor()
	{
		doMain=new DoMaintenance();
	}

	/**
	 * Keeps getting the next task input and executing it until destroyed.
	 */
	public void run() {
		System.out.println("SchduleExecutor Thread started");
		while(running)
		{
			// Each exception is logged and the loop goes on, so one failing task does not end the
			// thread.
			try {
				executeNextTask();
			} catch (Exception excp) {
				err.logException(excp,1);
			}
		}
	}
	private void executeNextTask() throws Exception {
		TaskInputWrapper wrapper = TimeMap.getNextTaskInput();
		Long instanceID = wrapper.getID();
		Row taskInputRow = wrapper.getRow();
		DataObject taskInput = wrapper.taskInputDO;
		Long scheduleID = (Long)taskInputRow.get("TI_SCHEDULEID");
		long val=scheduleID.longValue();
		taskInputRow.set("TI_EXECUTION_START_TIME", new Timestamp(System.currentTimeMillis()));

		String sql="select * from MaintenanceTask where MS_MANAGE_SCHEDULEID = ? or MS_UNMANAGE_SCHEDULEID= ?";

		ArrayList psStmtValues = new ArrayList();
		ArrayList<Integer> psStmtValTypes = new ArrayList<Integer>();

		// The same schedule ID fills both placeholders, so a row matches whether this schedule
		// starts or ends the maintenance.
		psStmtValues.add(String.valueOf(scheduleID));
		psStmtValTypes.add(TopoDBUtil.LONG);

		psStmtValues.add(String.valueOf(scheduleID));
		psStmtValTypes.add(TopoDBUtil.LONG);

		Row mRow = null;
		try{
			DataObject dataObj=PersistenceUtil.constructDO(sql,"MaintenanceTask", psStmtValues, psStmtValTypes);
			List rowsList=dataObj.getRows("MaintenanceTask");
			// When no row is found, the method returns before the finish time is set and before
			// the listener is notified.
			if(rowsList==null || rowsList.size()==0)
			{
				System.out.println("Failed to get MainatainenceTask from DB, TaskInput ID being "+instanceID);
				return;
			}
			mRow = (Row)rowsList.get(0);	
		}catch(Exception e){
			err.logException(e,1);
		}
		// mRow stays null when the query above threw, so this check covers that path after the
		// exception has been logged.
		if(mRow == null) {
			System.out.println("Failed to get MainatainenceTask from DB, TaskInput ID being "+instanceID);
			return;
		}

		// With a task schedule ID of 7, a row with MS_MANAGE_SCHEDULEID 7 ends maintenance, while
		// a row with MS_UNMANAGE_SCHEDULEID 7 starts it.
		long msid=mRow.getLong("MS_MANAGE_SCHEDULEID");
		long mcid=mRow.getLong("MS_UNMANAGE_SCHEDULEID");
                Long msID=mRow.getLong("MS_INSTANCEID");
		
		sql="select * from MaintenanceDevices where MD_INSTANCEID = ?";

		ArrayList psStmtValues1 = new ArrayList();
		ArrayList<Integer> psStmtValTypes1 = new ArrayList<Integer>();

		psStmtValues1.add(String.valueOf(msID));
		psStmtValTypes1.add(TopoDBUtil.LONG);

		DataObject dataObj=PersistenceUtil.constructDO(sql,"MaintenanceDevices", psStmtValues1, psStmtValTypes1);
                List rowsList=dataObj.getRows("MaintenanceDevices");
		Map dependencyDevicesMap = MaintenanceUtil.getDependencyWithSeverityMap();
		List devicesList = new ArrayList();
		Iterator it = rowsList.iterator();
		while(it.hasNext()) {
		   Row tempRow = (Row) it.next();
		   devicesList.add(tempRow.getString("MD_NAME"));
		}

		// Devices found in a loop are only logged here; they are still passed on to doManage
		// below.
		List devicesInLoop = MaintenanceUtil.getDevicesInLoop(new Vector(devicesList));
		if (!devicesInLoop.isEmpty()) {
	          OpManagerLogger.printLog(1, "Devices in loop for MD_INSTANCEID = " + msID + " scheduler is " + devicesInLoop);
		}

		// manage is true when the manage schedule fired, which ends maintenance for the devices.
		this.doManage(mRow.getString("MS_NAME"),rowsList,msid==val,msID,dependencyDevicesMap,devicesList);
		taskInputRow.set("TI_EXECUTION_FINISH_TIME", new Timestamp(System.currentTimeMillis()));
		// Runs after the finish timestamp is set, so the listener sees both times on the row.
		wrapper.getDataStore().notifyListener(taskInput);
		
		if(msid==val)
		{
			try{
				MaintenanceUtil.getInstance().getMaintenaceReport(mRow.getString("MS_NAME"),
						"Downtime Schedule \"" + mRow.getString("MS_NAME") + "\" is stopped Successfully");
			}catch(Exception e)
			{
				e.printStackTrace();
			}
		}
		else
		{
			try{
				MaintenanceUtil.getInstance().getMaintenaceReport(mRow.getString("MS_NAME"),
						"Downtime Schedule \"" + mRow.getString("MS_NAME") + "\" is started.");
			}catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Calls DoMaintenance once for each device row, ending maintenance when manage is true and
	 * starting it otherwise. A null or empty list changes nothing.
	 */
	private void doManage(String name, List rowsList,boolean manage,Long msID,Map dependencyDevicesMap, List devicesList)
	{
		System.out.println("MaintenanceTask "+name+" MOs updation starts "+manage);
		if(rowsList==null || rowsList.size()==0)
		{
			System.out.println("MaintenanceTask "+name+" No ManagedObjects present for this");
			return;
		}
		if(!manage)
		{
			Iterator it = rowsList.iterator();
			while(it.hasNext())
			{
				Row tempRow = (Row) it.next();
				doMain.setToMaintenance(tempRow.getString("MD_NAME"),msID,dependencyDevicesMap, devicesList);
			}
		}
		else
		{
			Iterator it = rowsList.iterator();
			while(it.hasNext())
			{
				Row tempRow = (Row) it.next();
				doMain.endMaintenance(tempRow.getString("MD_NAME"),msID,dependencyDevicesMap,devicesList);
			}
		}
	}

	public void destroy()
	{
		running = false;
	}
}
