package com.me.opmanager.extranet.remote.communication.fw.noc;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.ListenerRegistration;
import com.me.opmanager.extranet.remote.communication.fw.ModuleListener;
import com.me.opmanager.itomee.OpmeeHandler;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The Central server's end of its communication with the probes: the modules registered for the
 * data the probes send (by module ID), and one session per probe holding the data to be sent to it.
 * The data a probe sends in a batch is published through ListenerRegistration to the same modules.
 */
public class SPPNOCHandler extends ListenerRegistration {

	private static SPPNOCHandler handler = null;
	private final Map<Integer, ModuleListener> listeners = new ConcurrentHashMap<Integer, ModuleListener>();
	private final Map<String, SPPNOCSession> sessions = new ConcurrentHashMap<String, SPPNOCSession>();

	private SPPNOCHandler() {
	}

	public static synchronized SPPNOCHandler getInstance() {
		if (handler == null) {
			handler = new SPPNOCHandler();
		}
		return handler;
	}

	public void registerForNotification(int moduleID, ModuleListener listener) {
		listeners.put(moduleID, listener);
		super.deRegister(moduleID);
		try {
			super.registerForNotification(moduleID, listener);
		} catch (Exception e) {
			OpManagerLogger.DISTERR.fail("SPPNOCHandler: module " + moduleID + " not registered for published data", e);
		}
		OpManagerLogger.DISTOUT.log("SPPNOCHandler: module " + moduleID + " registered by " + listener.getClass().getName(), 3);
	}

	/**
	 * Registers the module for its own module ID.
	 */
	public void registerForNotification(ModuleListener listener) {
		registerForNotification(listener.getModuleID(), listener);
	}

	public void deRegister(int moduleID) {
		listeners.remove(moduleID);
		super.deRegister(moduleID);
	}

	public ModuleListener getListener(int moduleID) {
		return listeners.get(moduleID);
	}

	/**
	 * Hands data received from a probe to the module registered for its notification type; false
	 * when no module is registered for it.
	 */
	public boolean notifyListener(DataObject dataObject) {
		ModuleListener listener = listeners.get(dataObject.getNotificationType());
		if (listener == null) {
			OpManagerLogger.DISTERR.log("SPPNOCHandler: no module registered for " + dataObject.getNotificationType() + " (from " + dataObject.getRegionID() + ")", 2);
			return false;
		}
		listener.setRequest(dataObject);
		return true;
	}

	public synchronized SPPNOCSession getSession(String probeName) {
		SPPNOCSession session = sessions.get(probeName);
		if (session == null) {
			session = new SPPNOCSession(probeName);
			sessions.put(probeName, session);
		}
		return session;
	}

	/**
	 * The session of the probe with that ID; null when there is no such probe.
	 */
	public SPPNOCSession getSession(long probeID) {
		String probeName = OpmeeHandler.getInstance().getProbeName(probeID);
		return probeName == null ? null : getSession(probeName);
	}

	public boolean sendDataToPeer(String probeName, DataObject dataObject, int moduleID) {
		return sendDataToPeer(probeName, dataObject, moduleID, false);
	}

	/**
	 * Queues the data for the probe's module; urgent data goes before the rest.
	 */
	public boolean sendDataToPeer(String probeName, DataObject dataObject, int moduleID, boolean isUrgent) {
		if (probeName == null) {
			return false;
		}
		dataObject.setNotificationType(moduleID);
		return getSession(probeName).sendDataToPeer(dataObject, isUrgent ? 0 : 2);
	}
}
