/*
 * Keeps the properties last passed to init. startDownload copies the file at their "url" into
 * SUM_DIR on a daemon thread named RegionalPPMDownload, and the static connected flag is true
 * while that thread runs.
 */
package com.me.opmanager.itomee.fw.sum.pdm.probe;

import com.me.opmanager.itomee.fw.sum.SUMConstants;
import com.me.opmanager.itomee.fw.sum.SmartUpdateLogger;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Properties;

/**
 * Downloads the upgrade pack the central server offers (property "url", saved as "fileName" in
 * the smart update directory) on its own thread; one download at a time.
 */
public class RegionalPPMDownloadManager
{
	private static RegionalPPMDownloadManager manager = null;
	private static volatile boolean connected = false;

	private Properties ppmProps = new Properties();
	private Thread downloadThread = null;

	public static synchronized RegionalPPMDownloadManager getInstance()
	{
		if(manager == null)
		{
			manager = new RegionalPPMDownloadManager();
		}
		return manager;
	}

	/** Whether a download is in progress. */
	public static boolean getConnected()
	{
		return connected;
	}

	public synchronized void init(Properties ppmProps)
	{
		this.ppmProps = ppmProps;
	}

	public synchronized void startDownload()
	{
		// The properties are captured now, so a later init does not change a download already
		// started.
		final Properties props = ppmProps;
		downloadThread = new Thread(new Runnable() {
			public void run()
			{
				connected = true;
				try
				{
					File dir = new File(SUMConstants.SUM_DIR);
					dir.mkdirs();
					try (InputStream in = new URL(props.getProperty("url")).openStream())
					{
						// REPLACE_EXISTING overwrites a pack of the same name; without "fileName"
						// the pack is saved as upgrade.ppm.
						Files.copy(in, new File(dir, props.getProperty("fileName", "upgrade.ppm")).toPath(), StandardCopyOption.REPLACE_EXISTING);
					}
					SmartUpdateLogger.getLogger().info("Upgrade pack downloaded from " + props.getProperty("url"));
				}
				catch(Exception e)
				{
					SmartUpdateLogger.getLogger().severe("Upgrade pack download from " + props.getProperty("url") + " failed: " + e);
				}
				finally
				{
					// Cleared in finally so that a failed download also leaves connected false.
					connected = false;
				}
			}
		}, "RegionalPPMDownload");
		// As a daemon, the thread does not keep the JVM running at shutdown.
		downloadThread.setDaemon(true);
		downloadThread.start();
	}

	/** Stops the download in progress. */
	public synchronized void shutDownDownloadThread()
	{
		if(downloadThread != null)
		{
			downloadThread.interrupt();
		}
		connected = false;
	}
}
