package com.calvodex.opmanager.hardwaremonitoring.hardware;

import com.adventnet.management.scheduler.Scheduler;
import com.adventnet.me.opmanager.utils.OpManagerLogger;

import java.util.Vector;

/**
 * The scheduler the hardware polls run on: a poll handed in runs on its threads, first in, first
 * out; while MAX_TASKS polls wait, it is busy and takes no more.
 */
public class HardwareMonitoringScheduler extends Scheduler {

	private static HardwareMonitoringScheduler handle = null;

	final static int MAX_TASKS = 1000;

	Vector runnableList = new Vector();

	public static synchronized HardwareMonitoringScheduler getInstance() {
		if (handle == null) {
			handle = new HardwareMonitoringScheduler("HardwareMonitoring");	//No I18n
			handle.setWaitTime(5);
			handle.start();
			OpManagerLogger.printLog(1, "Instantiated " + handle.getName() + " scheduler with " + handle.getNumThreads() + " threads ");//NO I18N
		}
		return handle;
	}

	private HardwareMonitoringScheduler(String nam) {
		super(nam);
	}

	protected synchronized Runnable getTheWork() {
		if (runnableList.isEmpty()) {
			return null;
		}
		return (Runnable) runnableList.remove(0);
	}

	/** Queues the task; false once MAX_TASKS tasks are pending. */
	public synchronized boolean scheduleNow(Runnable task) {
		if (runnableList.size() >= MAX_TASKS) {
			OpManagerLogger.printLog(1, "HardwareMonitoringScheduler Pending tasks count exceeds " + MAX_TASKS);//NO I18N
			return false;
		}
		return runnableList.add(task);
	}
}
