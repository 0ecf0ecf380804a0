/*
 * Runs storage-poll tasks on one shared scheduler named "Storage_Poll". Tasks enter through
 * scheduleNow into a FIFO list, and worker threads take them one at a time through getTheWork.
 * releaseResources stops the scheduler and clears the shared handle, so the next getInstance
 * builds a fresh one.
 */
package com.adventnet.me.opmanager.server;

import com.adventnet.management.scheduler.Scheduler;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;

import java.util.Vector;

public class StorageScheduler extends Scheduler {

	private static StorageScheduler handle = null;

	final static int MAX_TASKS		=	1000;

	Vector runnableList = new Vector();
	/**
	 * The first call creates, configures and starts the scheduler; synchronization stops
	 * concurrent first calls from starting two.
	 */
	public static synchronized StorageScheduler getInstance() throws BadInitializeException {

		if (handle == null) {
            handle = createScheduler();
			handle.initialize();
			handle.start();
        }
        return handle;

    }

	private static StorageScheduler createScheduler() throws BadInitializeException   {
        String nam = "Storage_Poll";	//No I18n
		// An already registered scheduler of this name is reused only if it is a StorageScheduler;
		// any other type makes creation fail.
		Scheduler sch = Scheduler.getScheduler(nam);
		if(sch != null){
			if (sch instanceof StorageScheduler )
			{
				return (StorageScheduler)sch;
			}
            OpManagerLogger.printLog(1,"Cannot instantiate scheduler.  Scheduler with the name "+nam+" already exists");//NO I18N
			throw new BadInitializeException("Cannot instantiate scheduler.  Scheduler with the name  "+nam+" already exists");
		}

        StorageScheduler weSch;
        int maxThreadNo=Scheduler.getNoOfThreadsSpecified(nam);
		
        // -1 means no thread count is configured for this name, so the superclass default is used.
        if(maxThreadNo!= -1){
			weSch= new StorageScheduler(nam,maxThreadNo);
		}
		else{
			weSch= new StorageScheduler(nam);
		}

        return weSch;
    }

	private void initialize() {
		setWaitTime(5);
		OpManagerLogger.printLog(1,"Instantiated "+ getName() + " scheduler with " + getNumThreads() + " threads ");//NO I18N
	}

	private StorageScheduler(String nam)
	{
		super(nam);
	}

	private StorageScheduler(String nam, int maxThreads)
	{
		super(nam, maxThreads);
	}

	/**
	 * Returns the oldest pending task, or null when the list is empty.
	 */
	protected synchronized Runnable getTheWork()
	{
		if(runnableList.isEmpty())
		{
			return null;
		}
		return (Runnable)runnableList.remove(0);
	}

	/**
	 * Returns false without queuing in the free edition, or when 1000 tasks are already pending.
	 */
	public boolean scheduleNow(Runnable task)
	{
		if(NmsUtil.isFreeEdition){
			OpManagerLogger.printLog(1,"Restricting Data Collection for Storage Devices, as this is a FREE EDITION ");//NO I18N
			return false;
		}
		if(runnableList.size()>=MAX_TASKS)
		{
			OpManagerLogger.printLog(1,"StorageScheduler Pending taks count exceeds "+MAX_TASKS);//NO I18N
			return false;
		}
		return runnableList.add(task);
	}
	public void releaseResources() {
		try{
			if (handle != null) {
				handle.stopThis();
				handle.cleanUp();
			}
			handle = null;
		}catch(Exception ex){
			handle = null;
			ex.printStackTrace();
		}
	}
}
