package com.adventnet.me.opmanager.wireless.discovery;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One single-thread executor a discovery kind, made again after it is shut down.
 */
public class WLCExecutorService {

	private static Map<String, ExecutorService> executors = new HashMap<>();

	public static synchronized ExecutorService getExecutorService(String name) {
		ExecutorService executor = executors.get(name);
		if (executor == null || executor.isShutdown()) {
			executor = Executors.newSingleThreadExecutor();
			executors.put(name, executor);
		}
		return executor;
	}

	/**
	 * Tasks already submitted still run; new ones go to a new executor.
	 */
	public static synchronized void shutDownExecutorService(String name) {
		ExecutorService executor = executors.remove(name);
		if (executor != null) {
			executor.shutdown();
		}
	}
}
