/*
 * Builds the agent download package and checks the agent files against MD5 digests.
 * createAgentDownloadFile first checks the MSI against a fixed digest, then writes the server-info
 * JSON and zips the MSI and JSON together. The digests of the JSON and the zip are computed after
 * each write and stored in AgentConstants fields. One fair read/write lock per file keeps
 * checkMD5ForFile from comparing against a digest while updateMD5ForFile is replacing it.
 * checkAndDownloadAgent rebuilds the zip only while AgentUpgradeHandler.isZipUpdated is false,
 * then verifies the zip. deployAgentPreValidation turns file-presence and digest checks into
 * status strings.
 */
package com.calvodex.opmanager.agent;

import com.adventnet.me.fileaccess.FileAccessAPI;
import com.adventnet.me.fileaccess.FileAccessUtil;
import com.calvodex.opmanager.agent.logger.AgentLogger;
import com.calvodex.opmanager.agent.utils.AgentUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class AgentMsiHandler {
	private static AgentMsiHandler msiHandler = null;
	/**
	 * Fair locks: this one guards the JSON file's stored digest, and agentDldLock guards the zip's
	 * stored digest.
	 */
	private ReadWriteLock agentJsonLock = new ReentrantReadWriteLock(true);
	private ReadWriteLock agentDldLock = new ReentrantReadWriteLock(true);

	public static AgentMsiHandler getInstance() {
		if (msiHandler == null) {
			synchronized (AgentMsiHandler.class) {
				// The second null check inside the class lock stops two threads that both saw null
				// from each creating an instance.
				msiHandler = msiHandler == null ? new AgentMsiHandler() : msiHandler;
			}
		}
		return msiHandler;
	}

	public boolean createAgentDownloadFile() {
		boolean zipCreated = false;
		try {
			File tempFilePath = new File(AgentConstants.AGENT_DLD_DIR);
			if (!tempFilePath.exists()) {
				tempFilePath.mkdirs();
			}
			FileAccessAPI fileAccessAPI = FileAccessUtil.getFileAccessAPI();
			// Any earlier download file is removed first, so if a later step fails, nothing
			// remains at that path.
			if (fileAccessAPI.isFileExists(AgentConstants.AGENT_DOWNLOAD_PATH)) {
				fileAccessAPI.deleteFile(AgentConstants.AGENT_DOWNLOAD_PATH);
			}
			// Each step runs only if the previous one succeeded. A bad MSI digest or a failed JSON
			// write leaves zipCreated false.
			if (checkMD5ForFile("OpManagerAgent.msi")) {
				if (createServerInfoJsonFile()) {
					zipCreated = createAgentDldZip();
				}
			}
		} catch (Exception e) {
			AgentLogger.printErr(1,"Exception Occured while processing Agent Download Validation",e); 
		}
		// The flag is also set on failure, which makes the next checkAndDownloadAgent call try the
		// build again.
		AgentUpgradeHandler.isZipUpdated = zipCreated;
		if (zipCreated) {
			AgentLogger.printLog(1,"Agent Download ZipFile created Successfully!!!!");
		} else {
			AgentLogger.printLog(1,"Failed to Create Agent Download ZipFile!!!!");
		}
		return zipCreated;
	}

	private boolean createAgentDldZip() {
		BufferedInputStream bis = null;
		FileInputStream fis = null;
		FileOutputStream fos = null;
		boolean zipCreated = true;
		try {
			File zipFileDir = new File(AgentConstants.AGENT_DLD_DIR);
			fos = new FileOutputStream(zipFileDir.getPath() + File.separator + "OpManagerAgent.zip");
			ZipOutputStream zos = new ZipOutputStream(fos);
			int bytesIn = 0;
			// Each input file is copied into its zip entry in chunks of up to 3072 bytes.
			byte[] data = new byte[3072];
			List<File> files = new ArrayList<File>();
			// The entries are written in list order, MSI first and JSON second, each under its
			// bare file name without directories.
			files.add(new File(AgentConstants.AGENT_MSI_PATH));
			files.add(new File(AgentConstants.AGENT_JSON_PATH));
			for (File file : files) {
				fis = new FileInputStream(file);
				bis = new BufferedInputStream(fis);
				zos.putNextEntry(new ZipEntry(file.getName()));
				while ((bytesIn = bis.read(data)) != -1) {
					zos.write(data, 0, bytesIn);
				}
				zos.closeEntry();
				zos.flush();
				// The per-file streams are closed inside the loop because the next iteration
				// overwrites bis and fis, so the finally block only sees the last pair.
				try {
					if (bis != null) {
						bis.close();
					}
					if (fis != null) {
						fis.close();
					}
				} catch (Exception ex) {
					AgentLogger.printErr(4,"Ignore this error ",ex);
				}
			}
			// The zip is closed before its digest is taken, so the digest covers the finished
			// archive.
			zos.close();
			zipCreated=updateMD5ForFile("OpManagerAgent.zip");
		} catch (Exception e) {
			AgentLogger.printErr(1,"Error occured while creating Agent Download Zip File.",e); 
			zipCreated = false;
		} finally {
			try {
				if (fos != null) {
					fos.close();
				}
				if (bis != null) {
					bis.close();
				}
				if (fis != null) {
					fis.close();
				}
			} catch (Exception ex) {
				AgentLogger.printErr(4,"Ignore this error ",ex);
			}
		}
		return zipCreated;
	}

	private boolean createServerInfoJsonFile() {
		OutputStreamWriter osw = null;
		FileOutputStream fos = null;
		boolean result=false;
		try {
			File agentJsonFile = new File(AgentConstants.AGENT_JSON_PATH);
			// Comparing canonical paths resolves ".." segments and links before the prefix test,
			// so the JSON is only written under the server.home directory.
			if(!agentJsonFile.getCanonicalPath().startsWith(new File(System.getProperty("server.home")).getCanonicalPath())) {
        		AgentLogger.printLog(1,"Agent ServerInfo JsonFile creation Skipped, since filepath is invalid/outof scope");
        		return false;
        	}
			FileAccessAPI fileAccessAPI = FileAccessUtil.getFileAccessAPI();
			if (fileAccessAPI.isFileExists(AgentConstants.AGENT_JSON_PATH)) {
				fileAccessAPI.deleteFile(AgentConstants.AGENT_JSON_PATH);
			}
			Map<String, String> jsonMap = AgentUtil.getInstance().getAgentServerInfo();
			fos = new FileOutputStream(agentJsonFile);
			// The writer encodes the JSON as UTF-16LE. The encode/decode round trip on the next
			// line returns the same text for strings without unpaired surrogates.
			Charset charset = Charset.forName("UTF-16LE");
			osw = new OutputStreamWriter(fos, charset);
			String jsonString = new String(AgentUtil.mapToJSON(jsonMap).getBytes("UTF-16LE"), "UTF-16LE");
			osw.write(jsonString);
			osw.flush();
			// The digest is taken after flush so it covers every byte written. The method's result
			// is whether that digest was stored.
			result=updateMD5ForFile("OPMAgentServerInfo.json");
		} catch (Exception e) {
			AgentLogger.printErr(1,"Error occured while creating Agent ServerInfo JsonFile.",e); 
		}
		finally {
			try {
				if (osw != null) {
					osw.close();
				}
				if (fos != null) {
					fos.close();
				}
			} catch (Exception ex) {
				AgentLogger.printErr(4,"Ignore this error ",ex);
			}
		}
		return result;
	}

	@Deprecated
	private String getMD5Checksum(String filename) throws Exception {
		InputStream fis = null;
		StringBuilder result = new StringBuilder();
		int numBytes;
		try {
			fis = new FileInputStream(filename);
			byte[] buf = new byte[4096];
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			while ((numBytes = fis.read(buf)) != -1) {
				md5.update(buf, 0, numBytes);
			}
			byte[] hashBytes = md5.digest();
			for (int i = 0; i < hashBytes.length; i++) {
				// Each digest byte becomes two lowercase hex digits, high nibble first. For
				// example, byte 0x3A becomes "3a", and a 16-byte MD5 gives 32 characters.
				result.append(Integer.toString((hashBytes[i] >> 4) & 0xf, 16)).append(Integer.toString(hashBytes[i] & 0xf, 16));
			}
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (Exception ex) {
					AgentLogger.printErr(4,"Ignore this error ",ex);
				}
			}
		}
		return result.toString();
	}

	/**
	 * Returns ERROR_SUCCESS only when the MSI, the JSON and both installer executables exist and
	 * all four digests match.
	 */
	public String deployAgentPreValidation() {
		try {
			// Check for Files
			if(!new File(AgentConstants.AGENT_MSI_PATH).exists() || !new File(AgentConstants.AGENT_JSON_PATH).exists()){
				return "FAILED_FILE_NOT_FOUND";
			}
			// Check for Md5
			if (checkMD5ForFile("OpManagerAgent.msi") && checkMD5ForFile("OPMAgentServerInfo.json")) {
				if(!new File(AgentConstants.AGENT_INSTALLER_PATH).exists() || !new File(AgentConstants.AGENT_INSTALLER_SVC_PATH).exists()){
					return "FAILED_INSTALLER_DISABLED";
				}
				if (checkMD5ForFile("OPMAgentInstaller.exe") && checkMD5ForFile("OPMAgentInstallerSvc.exe")) {
					return "ERROR_SUCCESS";
				}
			}
			return "FAILED_CHECKSUM";
		} catch (Exception e) {
			AgentLogger.printErr(1,"Exception occured on validation during deploy Agent",e);
		}
		return "FAILED_UNKNOWN";
	}

	@Deprecated
	public boolean checkMD5ForFile(String fileName) {
		Lock readLock = null;
		boolean passed = false;
		try {
			if (fileName.equals("OPMAgentServerInfo.json")) {
				readLock = agentJsonLock.readLock();
				readLock.lock();
				passed = getMD5Checksum(AgentConstants.AGENT_JSON_PATH).equals(AgentConstants.agent_JSON_MD5);
			} else if (fileName.equals("OpManagerAgent.zip")) {
				readLock = agentDldLock.readLock();
				readLock.lock();
				passed = getMD5Checksum(AgentConstants.AGENT_DOWNLOAD_PATH).equals(AgentConstants.agent_DOWNLOAD_MD5);
			} else if (fileName.equals("OpManagerAgent.msi")) {
				// A fixed expected digest: replacing this MSI means updating this literal.
				passed = getMD5Checksum(AgentConstants.AGENT_MSI_PATH).equals("503e8060f3e88cf92258a6f9560247a7");
			} else if (fileName.equals("OPMAgentInstaller.exe")) {
				passed = getMD5Checksum(AgentConstants.AGENT_INSTALLER_PATH).equals("c80e4af9120c61c15d5d3b504d60e4b8");
			} else if (fileName.equals("OPMAgentInstallerSvc.exe")) {
				passed = getMD5Checksum(AgentConstants.AGENT_INSTALLER_SVC_PATH).equals("95dded5a54be3c3ee429fca300536a07");
			} else if (fileName.equals("OpManagerAgentUpgrade.exe")) {
				passed = getMD5Checksum(AgentConstants.AGENT_UPGRADER_PATH).equals("fa406903397ae8a27dc6a0653e1549e8");
			}
		} catch (Exception ex) {
			AgentLogger.printErr(1,"Error occured while validating checksum for Agent file" + fileName, ex);
		} finally {
			if (readLock != null) {
				readLock.unlock();
			}
		}
		if (!passed) {
			AgentLogger.printLog(1,"Agent File Operation :: Checksum Validation failed for file " + fileName);
		}
		return passed;
	}

	/**
	 * Recomputes and stores the digest for the JSON or the zip while holding that file's write
	 * lock. Only these two names are handled.
	 */
	private boolean updateMD5ForFile(String fileName) {
		Lock writeLock = null;
		boolean uptResult = false;
		try {
			String MD5SumFromFile = "";
			if (fileName.equals("OPMAgentServerInfo.json")) {
				writeLock = agentJsonLock.writeLock();
				writeLock.lock();
				MD5SumFromFile = getMD5Checksum(AgentConstants.AGENT_JSON_PATH);
				if (!MD5SumFromFile.equals("")) {
					AgentConstants.agent_JSON_MD5 = MD5SumFromFile;
					uptResult = true;
				}
			} else if (fileName.equals("OpManagerAgent.zip")) {
				writeLock = agentDldLock.writeLock();
				writeLock.lock();
				MD5SumFromFile = getMD5Checksum(AgentConstants.AGENT_DOWNLOAD_PATH);
				if (!MD5SumFromFile.equals("")) {
					AgentConstants.agent_DOWNLOAD_MD5 = MD5SumFromFile;
					uptResult = true;
				}
			}
		} catch (Exception ex) {
			AgentLogger.printErr(1,"Error occured on updating checksum for Agent file" + fileName, ex);
		} finally {
			writeLock.unlock();
		}
		return uptResult;
	}

	public boolean checkAndDownloadAgent() {
		boolean dldValidation = false;
		// dldZipCreated starts true, so when the zip is already marked as built, only the stored
		// digest is checked.
		boolean dldZipCreated = true;
		try {
			if (!AgentUpgradeHandler.isZipUpdated) {
				dldZipCreated = createAgentDownloadFile();
			}
			if (dldZipCreated) {
				dldValidation = checkMD5ForFile("OpManagerAgent.zip");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return dldValidation;
	}
	
	 /**
     * Registers the checksum of the given queryconf file with {@link AgentRequestHandler} for the agent
     * @param fileName - queryconf xml filename
     * @param agentKey - agentguid/guid of the agent
     */
    public void addQueryconfChecksum(String fileName,String agentKey) {
    	// A null or empty name is logged and nothing is registered.
    	if(fileName!=null && !fileName.equals("")) {
    		try {
    			String fileNameCanonical=new File(fileName).getCanonicalPath();
    			// Only files whose canonical path lies under server.home/agent/conf are hashed.
    			String agentConfDir = new File (System.getProperty("server.home") + File.separator + "agent" + File.separator + "conf" + File.separator).getCanonicalPath();
    			if(fileNameCanonical.startsWith(agentConfDir)) {
    				String checksum=getMD5Checksum(fileNameCanonical);
        			// The digest is stored against the given agent key.
        			AgentRequestHandler.getInstance().setQueryconfChecksum(agentKey, checksum);
    			}else {
        			AgentLogger.printLog(1,"Ignoring the getQueryconfChecksum method as the file "+fileName+" is out of scope ");
        		}
    		}catch(Exception e) {
    			AgentLogger.printErr(1, " Error occured on adding checksum entry for queryconf file download request for the agent "+agentKey,e);
    		}
    	}else {
    		AgentLogger.printLog(1,"The fileName inside addQueryconfChecksum is null and hence failed to generate checksum");	
    	}
    }
	
}
