/*
 * Receives files uploaded by agents over HTTP, records each agent's last contact time and hands
 * saved files to a background processor. A lazily created singleton holds the upgrade version,
 * read once in its constructor. persistData updates AgentAvailabilityHandler.agentVsTimeMap and
 * may wake that handler's waiting thread. It may signal an upgrade through response headers, then
 * streams the request body into a data directory and queues the saved path in
 * AgentDataProcessor.collectedData before notifying its waiters. flushResponse writes the same
 * headers without saving anything.
 */
package com.calvodex.opmanager.agent;

import com.adventnet.management.log.LogMgr;
import com.adventnet.management.log.LogUser;
import com.adventnet.nms.util.NmsUtil;
import com.calvodex.opmanager.agent.logger.AgentLogger;
import com.calvodex.opmanager.agent.utils.AgentDetailsUtil;

import java.io.File;
import java.io.FileOutputStream;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AgentDataHandler 
{
	/**
	 * This field is static but assigned in the private constructor, so it keeps the value read
	 * when getInstance first builds the singleton.
	 */
	private static String version = "";
	private LogUser agentUpgradeLogger = LogMgr.getLogUser("AGENTUPGRADE");
	private static AgentDataHandler agentDataHandler = null;

	private AgentDataHandler()
	{
		version       = AgentDetailsUtil.getUpgradeVersion();
		AgentLogger.printLog(3, "[AgentDataHandler.java]::executing the static method in AgentDataHandler......................." + version);
	}	
	
	/**
	 * The method is synchronized so that two concurrent first calls cannot build two instances or
	 * read the version twice.
	 */
	public static synchronized AgentDataHandler getInstance()
	{
		if(agentDataHandler == null)
		{
			agentDataHandler = new AgentDataHandler();
		}
		
		return agentDataHandler;
	}	
	
	/**
	 * Does nothing when agentKey is null or empty. When needToProcessData is true, it saves under
	 * ./agent/data/received, checks for an upgrade and queues the file. When false, it saves a
	 * troubleshooting file under ./agent/data/files without queueing it. Exceptions are printed,
	 * not thrown, so the caller gets no failure signal.
	 */
	public void persistData(boolean needToProcessData, String agentKey, String fileName, HttpServletRequest request, HttpServletResponse response)
	{
		ServletInputStream stream = null;
		FileOutputStream   fout   = null;

		String filepath = null;
		try
		{
			if( agentKey != null && !agentKey.equals(""))
			{
				// The contact time is recorded before any file handling, so even a request whose
				// file is later skipped counts as contact. The availability thread is notified
				// only while it reports THREAD_WAITING.
				AgentAvailabilityHandler.agentVsTimeMap.put(agentKey, String.valueOf(System.currentTimeMillis()));
				if(AgentAvailabilityHandler.currentStatus == AgentConstants.THREAD_WAITING)
				{
					synchronized(AgentAvailabilityHandler.waitForUpdate)
					{
						AgentAvailabilityHandler.waitForUpdate.notifyAll();
					}
				}

				if(needToProcessData){
					filepath    = "."+File.separator+"agent" + File.separator + "data" + File.separator + "received";
					AgentLogger.printLog(4, "Check for AgentUpgrade for Agent: "+agentKey);
					boolean initiateUpgrade = AgentUpgradeHandler.getInstance().checkForUpgrade(agentKey);
					if(initiateUpgrade){
						agentUpgradeLogger.log("[ AgentDataHandler ] :: Upgrade Initiated for the Agent: "+agentKey+" Version :"+version,1);
						// Both headers are set while handling the request, before anything is
						// written to the response body.
						writeStatusInResponse(response, agentKey, version);
					}
				}
				else{
					filepath = "."+ File.separator + "agent" + File.separator + "data" + File.separator +"files";
					AgentLogger.printLog(4, "[ TroubleShooter ] Going to dump the SIF File "+fileName+" for Agent "+agentKey+" Under "+filepath);
				}

				// No file is written without a file name, or on the Standard or Lite edition; the
				// heartbeat and upgrade check above have already run.
				if(fileName != null && !fileName.equals("") && !NmsUtil.isOPMStandardEdition && !NmsUtil.isOPMLiteEdition)
				{
					File outputFile = new File(filepath);
					if( !outputFile.exists())
					{
						outputFile.mkdirs();
					}

					stream      = request.getInputStream();
					String zipfile = filepath+File.separator+fileName;
					
					// The trailing separator makes the prefix test exact. With a base of
					// /opm/agent/data/received/, a file resolving to /opm/agent/data/received2/x
					// no longer passes.
					String baseDir = outputFile.getCanonicalPath();
					if(!baseDir.endsWith(File.separator)){
						baseDir = baseDir + File.separator;
					}
					File file = new File(zipfile);  

					// reject target paths that resolve outside the data directory
					if(!file.getCanonicalPath().startsWith(baseDir)){ 
						AgentLogger.printLog(1, "File Operation Skipped, since filepath is invalid/out of scope");
					} else {

						fout = new FileOutputStream(zipfile);
						// The body is copied in 10000-byte chunks until read returns -1; an
						// existing file with the same name is overwritten.
						byte[] bytes  = new byte[10000];
						int wordsRead = 0;
						while ((wordsRead = stream.read(bytes)) != -1)
						{
							fout.write( bytes, 0, wordsRead );    	        
						}

						fout.flush();
						fout.close();
						stream.close();

						if(needToProcessData){
							AgentDataProcessor.collectedData.offer(zipfile);

							// The path is queued and the flag set before notifyAll, so a processor
							// woken on waitForFiles finds work. Calling notifyAll requires holding
							// that monitor.
							AgentDataProcessor.dataAvailableToProcess = true;
							synchronized(AgentDataProcessor.waitForFiles)
							{
								AgentDataProcessor.waitForFiles.notifyAll();
							}
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		} finally {
			// The streams are closed again here because an exception can skip the closes inside
			// the try.
			try {
				if (fout != null) {
					fout.close();
				}
				if (stream != null) {
					stream.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}		
	}

	/**
	 * Sends the agent key and current upgrade version headers without saving data or checking
	 * whether an upgrade is due.
	 */
	public void flushResponse(HttpServletResponse response, String agentKey ) {
		writeStatusInResponse(response, agentKey, version);		
	}

	private void writeStatusInResponse(HttpServletResponse response, String agentKey, String upgrade)
	{
		response.setHeader("agentKey", agentKey);
		response.setHeader(AgentConstants.AGENT_UPGRADE, upgrade);
	}
}
