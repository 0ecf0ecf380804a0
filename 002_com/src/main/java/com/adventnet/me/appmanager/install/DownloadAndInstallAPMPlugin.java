/*
 * Fetches the plugin installer from the address in the server parameter APM_PLUGIN_DOWNLOAD_URL
 * and runs it silently into the plugin home, as one background run at a time. getInstance hands
 * out the single instance. initiate checks the preconditions, resets the error and starts a worker
 * thread on downloadAndInstall, which moves the state from DOWNLOAD_INPROGRESS through
 * INSTALLATION_INPROGRESS to INSTALLATION_COMPLETED or to a failure state. Every change of state
 * goes through setStatus, which writes a marker file for the two running states and deletes it for
 * the others. A marker found when the class loads therefore means the previous server run stopped
 * partway.
 */
package com.adventnet.me.appmanager.install;

import com.adventnet.me.appmanager.CommonUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Downloads the Applications Manager plugin installer from the address in the server parameter
 * APM_PLUGIN_DOWNLOAD_URL and runs it silently into the plugin home. The state is kept in a file
 * under temp/ while the work runs, so that a server stopped in the middle finds it at the next start.
 */
public class DownloadAndInstallAPMPlugin
{
	private static DownloadAndInstallAPMPlugin installer = null;
	private static final File STATUS_FILE = new File(PureUtils.rootDir + File.separator + "temp" + File.separator + "apmplugin_install.status");	//No I18N
	/**
	 * Read once when the class loads, before this run's setStatus can write the file, so it can
	 * only reflect a run cut short by an earlier server stop.
	 */
	public static boolean isOpmShutdownDuringApmInstallation = STATUS_FILE.exists();

	private APMPluginConstants.STATUS status = APMPluginConstants.STATUS.NOT_STARTED;
	private int errorCode = 0;
	private String errorMessage = null;

	private DownloadAndInstallAPMPlugin()
	{
		// setFailed goes through setStatus, which deletes the marker for this non-running state,
		// so the next restart reports no interruption unless another run is cut short.
		if(isOpmShutdownDuringApmInstallation)
		{
			setFailed(APMPluginConstants.STATUS.INSTALLATION_INTERRUPTED, APMPluginConstants.ERROR_INTERRUPTED, "The server was stopped while the plugin was being installed");	//No I18N
		}
	}

	public static synchronized DownloadAndInstallAPMPlugin getInstance()
	{
		if(installer == null)
		{
			installer = new DownloadAndInstallAPMPlugin();
		}
		return installer;
	}

	/**
	 * Synchronized on the same instance as setStatus and setFailed, so two callers cannot both
	 * pass the running check. The state becomes DOWNLOAD_INPROGRESS before the thread starts, so a
	 * call arriving in between gets ERROR_INSTALLATION_RUNNING. Completed, failed and interrupted
	 * states all allow a new run. A completed install is normally refused earlier by the
	 * already-installed check. auditData must not be null; optString gives "" for a missing key.
	 */
	public synchronized void initiate(JSONObject auditData) throws APMPluginInstallerException
	{
		if(CommonUtil.isAppManagerInstalled())
		{
			throw new APMPluginInstallerException(APMPluginConstants.ERROR_ALREADY_INSTALLED, "Applications Manager plugin is already installed");	//No I18N
		}
		if(status == APMPluginConstants.STATUS.DOWNLOAD_INPROGRESS || status == APMPluginConstants.STATUS.INSTALLATION_INPROGRESS)
		{
			throw new APMPluginInstallerException(APMPluginConstants.ERROR_INSTALLATION_RUNNING, "Applications Manager plugin installation is already running");	//No I18N
		}
		OpManagerLogger.printLog(1, "APM plugin silent installation started by " + auditData.optString("USERNAME") + " from " + auditData.optString("HOSTADDRESS"));	//No I18N
		// Clears the code and message of an earlier failure, so the getters do not report a stale
		// error during the new run.
		errorCode = 0;
		errorMessage = null;
		setStatus(APMPluginConstants.STATUS.DOWNLOAD_INPROGRESS);
		new Thread("APMPluginInstaller")	//No I18N
		{
			public void run()
			{
				downloadAndInstall();
			}
		}.start();
	}

	/**
	 * Runs on the worker thread. Every failure ends through setFailed followed by a return, and no
	 * exception leaves the method. The second stage is reached only after the whole file has been
	 * written.
	 */
	void downloadAndInstall()
	{
		File setup = null;
		try
		{
			String url = NmsUtil.getParameter("APM_PLUGIN_DOWNLOAD_URL");	//No I18N
			// A missing or blank address ends as DOWNLOAD_FAILED without opening any connection,
			// so the state never reaches INSTALLATION_INPROGRESS.
			if(url == null || url.trim().equals(""))
			{
				setFailed(APMPluginConstants.STATUS.DOWNLOAD_FAILED, APMPluginConstants.ERROR_DOWNLOAD, "No download address is set for the plugin (APM_PLUGIN_DOWNLOAD_URL)");	//No I18N
				return;
			}
			setup = new File(PureUtils.rootDir + File.separator + "temp" + File.separator + (CommonUtil.isWindows ? "APMPluginSetup.exe" : "APMPluginSetup.bin"));	//No I18N
			InputStream in = new URL(url.trim()).openStream();
			OutputStream out = new FileOutputStream(setup);
			// Copies in 8192-byte chunks until read returns -1. The finally block closes both
			// streams even when a read or write throws, and that exception then reaches the catch
			// below as a download failure.
			try
			{
				byte[] buf = new byte[8192];
				int n;
				while((n = in.read(buf)) != -1)
				{
					out.write(buf, 0, n);
				}
			}
			finally
			{
				in.close();
				out.close();
			}
		}
		catch(Exception e)
		{
			OpManagerLogger.printErr(1, "APM plugin download failed", e);	//No I18N
			setFailed(APMPluginConstants.STATUS.DOWNLOAD_FAILED, APMPluginConstants.ERROR_DOWNLOAD, "Download of the plugin failed: " + e.getMessage());	//No I18N
			return;
		}
		try
		{
			setStatus(APMPluginConstants.STATUS.INSTALLATION_INPROGRESS);
			// Needed so the downloaded .bin can be started as a program on systems that use
			// execute permissions.
			setup.setExecutable(true);
			List<String> cmd = new ArrayList<String>();
			cmd.add(setup.getAbsolutePath());
			cmd.add("-silent");	//No I18N
			cmd.add("-dir");	//No I18N
			cmd.add(CommonUtil.APM_HOME);
			ProcessBuilder pb = new ProcessBuilder(cmd);
			// Merges the installer's error output into its standard output, so pluginInstall.log
			// holds both streams in order.
			pb.redirectErrorStream(true);
			pb.redirectOutput(new File(CommonUtil.LOG_LOC + CommonUtil.FS + "pluginInstall.log"));	//No I18N
			// The output file is opened only by start(), so creating the log directory here is
			// still in time.
			new File(CommonUtil.LOG_LOC).mkdirs();
			// Blocks the worker thread until the installer exits. initiate stays callable, but it
			// refuses while the state is INSTALLATION_INPROGRESS.
			int exit = pb.start().waitFor();
			// Exit code 0 alone is not enough; the plugin must also be detected. For example, exit
			// 0 with no plugin found gives INSTALLATION_FAILED with "Plugin installer ended with
			// code 0".
			if(exit != 0 || !CommonUtil.isAppManagerInstalled())
			{
				setFailed(APMPluginConstants.STATUS.INSTALLATION_FAILED, APMPluginConstants.ERROR_INSTALLATION, "Plugin installer ended with code " + exit);	//No I18N
				return;
			}
			setStatus(APMPluginConstants.STATUS.INSTALLATION_COMPLETED);
			OpManagerLogger.printLog(1, "APM plugin installed silently");	//No I18N
		}
		catch(Exception e)
		{
			OpManagerLogger.printErr(1, "APM plugin installation failed", e);	//No I18N
			setFailed(APMPluginConstants.STATUS.INSTALLATION_FAILED, APMPluginConstants.ERROR_INSTALLATION, "Installation of the plugin failed: " + e.getMessage());	//No I18N
		}
	}

	/**
	 * The field changes even if writing or deleting the marker fails, because that failure is only
	 * logged.
	 */
	private synchronized void setStatus(APMPluginConstants.STATUS newStatus)
	{
		status = newStatus;
		try
		{
			if(newStatus == APMPluginConstants.STATUS.DOWNLOAD_INPROGRESS || newStatus == APMPluginConstants.STATUS.INSTALLATION_INPROGRESS)
			{
				STATUS_FILE.getParentFile().mkdirs();
				Files.write(STATUS_FILE.toPath(), newStatus.toString().getBytes("UTF-8"));
			}
			else
			{
				STATUS_FILE.delete();
			}
		}
		catch(Exception e)
		{
			OpManagerLogger.printErr(1, "Cannot keep the APM plugin installation status", e);	//No I18N
		}
	}

	/**
	 * Stores the code and message before the state changes. Every failure state is a non-running
	 * one, so setStatus also removes the marker file.
	 */
	private synchronized void setFailed(APMPluginConstants.STATUS failure, int code, String message)
	{
		errorCode = code;
		errorMessage = message;
		OpManagerLogger.printLog(1, "APM plugin installation: " + message);	//No I18N
		setStatus(failure);
	}

	public APMPluginConstants.STATUS getInstallationStatus()
	{
		return status;
	}

	public int getErrorCode()
	{
		return errorCode;
	}

	public String getErrorMessage()
	{
		return errorMessage;
	}
}
