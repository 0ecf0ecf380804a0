/*
 * Handles an agent's HTTP upload. It records the agent's last-contact time, optionally runs an
 * upgrade check that sets response headers, and streams the request body to a file under a
 * relative agent/data folder. For processed uploads, the finished path is then queued for
 * AgentDataProcessor and its waiting threads are woken. The file must be fully written and closed
 * before it is offered. A lazily created singleton holds the upgrade version, which the
 * constructor reads once.
 */
package com.calvodex.opmanager.agent;

import com.adventnet.management.log.LogMgr;
import com.adventnet.management.log.LogUser;
import com.calvodex.opmanager.agent.logger.AgentLogger;
import com.calvodex.opmanager.agent.utils.AgentDetailsUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AgentDataHandler {

	/**
	 * This field is static but filled by the constructor, which getInstance runs only once, so it
	 * keeps the first value read.
	 */
	private static String version = "";
	private LogUser agentUpgradeLogger = LogMgr.getLogUser("AGENTUPGRADE");
	private static AgentDataHandler agentDataHandler = null;

	private AgentDataHandler() {
		version = AgentDetailsUtil.getUpgradeVersion();
		AgentLogger.printLog(3, "[AgentDataHandler.java]::executing the static method in AgentDataHandler......................." + version);
	}

	public static synchronized AgentDataHandler getInstance() {
		 if (agentDataHandler == null) {
			 agentDataHandler = new AgentDataHandler();
		 }
	     return agentDataHandler;
	}
	
	
	/**
	 * With a null or empty agentKey nothing happens: no time is stored, no header is set and the
	 * body is left unread.
	 */
	public void persistData(boolean needToProcessData, String agentKey, String fileName, HttpServletRequest request,
			HttpServletResponse response) 
	{
		FileOutputStream fout = null;
		ServletInputStream stream = null;
		String filepath = null;
		try {
			if(agentKey != null && !agentKey.equals("")) 
			{
				AgentAvailabilityHandler.agentVsTimeMap.put(agentKey, String.valueOf(System.currentTimeMillis()));
				// Wake the availability thread so it picks up the updated contact time
				if(AgentAvailabilityHandler.currentStatus == 1)
				{
					synchronized( AgentAvailabilityHandler.waitForUpdate ) {
						AgentAvailabilityHandler.waitForUpdate.notifyAll();
					}
				}
				// Only processed uploads get the upgrade check; troubleshooting files skip it and
				// are written to the files folder instead.
				if(needToProcessData)
				{
					AgentLogger.printLog(4, "Check for AgentUpgrade for Agent: " + agentKey );
					boolean initiateUpgrade = AgentUpgradeHandler.getInstance().checkForUpgrade(agentKey);
					if(initiateUpgrade)
					{
						agentUpgradeLogger.log("[ AgentDataHandler ] :: Upgrade Initiated for the Agent: " + agentKey + " Version :" + version, 1);
						// Headers must be set before anything commits the response, and they are
						// sent whether or not the later file write succeeds.
						writeStatusInResponse(response, agentKey, version);
					}
					filepath = "." + File.separator + "agent"+ File.separator + "data" + File.separator + "received";
				}
				else
				{
					filepath = "." + File.separator + "agent"+ File.separator + "data" + File.separator  + "files";
					AgentLogger.printLog(4, "[ TroubleShooter ] Going to dump the SIF File " + fileName +" for Agent " + agentKey + " Under "  + filepath);
				}
				// Without a file name the contact time is still recorded, but the body is not read
				// and nothing is queued.
				if(fileName != null && !fileName.equals(""))
				{
					File outputFile = new File(filepath);
					if (!outputFile.exists()) {
						outputFile.mkdirs();
					}
					String zipfile = filepath + File.separator + fileName;
					// Rejects names that escape the folder. With filepath ./agent/data/received
					// and fileName ../files/a.zip, the canonical path ends in
					// agent/data/files/a.zip and lacks the received prefix, so the method returns
					// before reading the body.
					if (!isInsideFolder(outputFile, new File(zipfile))) {
						AgentLogger.printLog(4, "[AgentDataHandler.java]::File name " + fileName + " for Agent " + agentKey + " does not resolve under " + filepath);
						return;
					}
					stream = request.getInputStream();
					fout = new FileOutputStream(zipfile);
					int i;
					byte[] bytes = new byte[10000];
					// read returns -1 at the end of the stream, and only the first i bytes of each
					// 10000-byte chunk are written.
					while ((i = stream.read(bytes)) != -1) {
						fout.write(bytes, 0, i);
					}
					fout.flush();
					fout.close();
					stream.close();
					if(needToProcessData)
					{
						// notifyAll must run while holding the waitForFiles monitor, or it throws
						// IllegalMonitorStateException.
						AgentDataProcessor.collectedData.offer(zipfile);
						AgentDataProcessor.dataAvailableToProcess = true;
						synchronized( AgentDataProcessor.waitForFiles ) {
							AgentDataProcessor.waitForFiles.notifyAll();
						}
					}
				}
			}
		} catch(Exception e) {
			// Failures are only printed, so neither the caller nor the agent gets an error signal;
			// the finally block still closes both streams.
			e.printStackTrace();
		} finally {
			try {
				if (fout != null) {
					fout.close();
				}
				if (stream != null) {
					stream.close();
				}
			}catch(Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	private static boolean isInsideFolder(File folder, File file) throws IOException {
		String base = folder.getCanonicalPath();
		// The trailing separator stops a sibling folder such as received2 from passing as inside
		// received.
		if (!base.endsWith(File.separator)) {
			base = base + File.separator;
		}
		return file.getCanonicalPath().startsWith(base);
	}

	public void flushResponse(HttpServletResponse response, String agentKey)
	{
		writeStatusInResponse(response, agentKey, version);
	}
	
	private void writeStatusInResponse(HttpServletResponse response, String agentKey, String upgrade) {
		response.setHeader("agentKey", agentKey);
		response.setHeader(AgentConstants.AGENT_UPGRADE, upgrade);
	}	
}
