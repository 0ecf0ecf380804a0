package com.calvodex.opmanager.hardwaremonitoring.util;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The log of hardware monitoring (IPMI and REST API hardware details).
 */
public class HardwareLogger
{
	private static final Logger LOGGER = Logger.getLogger("com.calvodex.opmanager.hardwaremonitoring");

	public static void critical(String message)
	{
		LOGGER.log(Level.INFO, message);
	}

	public static void error(String message, Throwable ex)
	{
		LOGGER.log(Level.SEVERE, message, ex);
	}
}
