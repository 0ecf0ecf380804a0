package com.adventnet.me.opmanager.server.mfw;

import com.adventnet.mfw.ServerFailureException;
import com.adventnet.tools.prevalent.ConsoleOut;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Handles a failure that stops the server start (the database in use by another instance, ...):
 * tells it on the console and the log, with its error code, and stops the server.
 */
public class ServerFailureHandlerImpl
{
	private static final Logger OUT = Logger.getLogger(ServerFailureHandlerImpl.class.getName());

	public void handle(ServerFailureException ex)
	{
		OUT.log(Level.SEVERE, "Server start failed (" + ex.getErrorCode() + "): " + ex.getMessage(), ex.getCause());
		ConsoleOut.println("Server start failed (" + ex.getErrorCode() + "): " + ex.getMessage());
		System.exit(1);
	}
}
