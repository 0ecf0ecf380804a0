/*
 * Wraps a native Windows library that installs or manages agents on remote machines and encrypts
 * and decrypts strings. The singleton constructor loads the library only on Windows. The public
 * ManageAgent looks up the product web port once, caches it in a static field, and passes it to
 * the native ManageAgent. getErrorMsgForErrorCode turns the native return codes into localized
 * messages.
 */
package com.calvodex.opmanager.agent;

import com.adventnet.netflow.dbutils.PortCheckerUtil;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsUtil;
import com.calvodex.opmanager.agent.logger.AgentLogger;

import java.util.HashMap;

/**
 * AgentRemInstaller - Java bindings for the RemAgentInstaller native library
 */
public class AgentRemInstaller {

	private static AgentRemInstaller remInstaller = null;
	/**
	 * 0 means the port has not been read yet. It stays 0 when the lookup fails, so the next
	 * ManageAgent call tries again.
	 */
	public static int productServerPort = 0;

	public static AgentRemInstaller getInstance() {
		if (remInstaller == null) {
			synchronized (AgentRemInstaller.class) {
				remInstaller = (remInstaller == null) ? new AgentRemInstaller()
						: remInstaller;
			}
		}
		return remInstaller;
	}

	private AgentRemInstaller() {
		// On other systems the library is not loaded, so calls to the native methods throw
		// UnsatisfiedLinkError.
		if (System.getProperty("os.name").indexOf("Windows") != -1) {
			System.loadLibrary("RemAgentInstaller");
		} else {
			AgentLogger.printLog(1,
					"[RemAgentInstaller]:- Agent Installation can be instantiated only when server is running in Windows OS.");
		}
	}

	private void updateServerPortCache() {
		try {
			PortCheckerUtil portCheck = new PortCheckerUtil();
			portCheck.parseXml(FileConstants.SERVER_XML);
			HashMap map = portCheck.getWebServerPort();
			if (map != null && !map.isEmpty()) {
				// The HTTP port is preferred, and HTTPS is used only when there is no HTTP_PORT
				// key. For example, a map holding only HTTPS_PORT "8443" sets the port to 8443.
				String productServerPortStr = (map.get("HTTP_PORT") != null) ? (String) map
						.get("HTTP_PORT") : (String) map.get("HTTPS_PORT");
				if (productServerPortStr != null) {
					// A port string that is not a number throws NumberFormatException. It is
					// caught below and the cached port stays 0.
					productServerPort = Integer.parseInt(productServerPortStr);
				}
			}
		} catch (Exception ex) {
			AgentLogger.printErr(1,
					"[RemAgentInstaller-initialization]:- Unable to get Server Web Port.",
					ex);
		}
	}

	/**
	 * Synchronized so the port lookup and the native call happen one at a time on the shared
	 * instance.
	 */
	public synchronized long ManageAgent(boolean jIsInstall,
			String jDestMachineName, String jUserName, String jDomainName,
			String jPassword, String jSrcDirMSI, boolean isSecServer,
			String jProductServerName, String jServerIPAddress,
			String jProtocol, String jAgentVersion, boolean jUseInstaller)
			throws Exception {
		if (productServerPort == 0) {
			updateServerPortCache();
		}
		return ManageAgent(jIsInstall, jDestMachineName, jUserName,
				jDomainName, jPassword, jSrcDirMSI, isSecServer,
				jProductServerName, jServerIPAddress, productServerPort,
				jProtocol, jAgentVersion, jUseInstaller);
	}

	private native long ManageAgent(boolean jIsInstall,
			String jDestMachineName, String jUserName, String jDomainName,
			String jPassword, String jSrcDirMSI, boolean isSecServer,
			String jProductServerName, String jServerIPAddress,
			int jProductServerPort, String jProtocol, String jAgentVersion,
			boolean jUseInstaller) throws Exception;

	public native String pocoEncryptString(String jStrToEncrypt)
			throws Exception;

	public native String pocoDecryptString(String jStrToDecrypt)
			throws Exception;

	/**
	 * Codes 0 and 8104 both give the success message, and 8106 and 8107 give the same "already
	 * exists" message. Any code not listed gives the generic failure message.
	 */
	public static String getErrorMsgForErrorCode(long errCode) {
		String errMsg = null;

		if (errCode == 8113) {
			errMsg = NmsUtil.GetString("webclient.api.agent.checksum.failure");
		} else if (errCode == 8114) {
			errMsg = NmsUtil
					.GetString("webclient.api.deploy.agent.filenotfound");
		} else if (errCode == 8101) {
			errMsg = NmsUtil.GetString("webclient.api.deploy.agent.intfexist");
		} else if (errCode == 8102) {
			errMsg = NmsUtil.GetString("webclient.api.deploy.agent.failstale");
		} else if (errCode == 8103) {
			errMsg = NmsUtil.GetString("webclient.api.deploy.agent.failure.vhost");
		} else if (errCode == 8112) {
			errMsg = NmsUtil.GetString("webclient.api.deploy.agent.device.alreadyexist");
		} else if (errCode == 0 || errCode == 8104) {
			errMsg = NmsUtil.GetString("webclient.api.deploy.agent.success");
		} else if (errCode == 8105) {
			errMsg = NmsUtil.GetString("webclient.api.deploy.agent.notexist");
		} else if (errCode == 8106) {
			errMsg = NmsUtil
					.GetString("webclient.api.deploy.agent.alreadyexist");
		} else if (errCode == 8107) {
			errMsg = NmsUtil
					.GetString("webclient.api.deploy.agent.alreadyexist");
		} else if (errCode == 8108) {
			errMsg = NmsUtil.GetString("webclient.api.deploy.agent.needupgrade");
		} else if (errCode == 8109) {
			errMsg = NmsUtil.GetString("webclient.api.deploy.agent.diffserver");
		} else if (errCode == 60005) {
			errMsg = NmsUtil.GetString("webclient.api.deploy.agent.failure.networkpath");
		} else if (errCode == 60006) {
			errMsg = NmsUtil.GetString("webclient.api.deploy.agent.failure.credential");
		} else if (errCode == 60007) {
			errMsg = NmsUtil.GetString("webclient.api.deploy.agent.failure.networkprovider");
		} else if (errCode == 60008) {
			errMsg = NmsUtil.GetString("webclient.api.deploy.agent.failure.storage");
		} else if (errCode == 60009) {
			errMsg = NmsUtil.GetString("webclient.api.deploy.agent.failure.access");
		} else {
			errMsg = NmsUtil.GetString("webclient.api.deploy.agent.failure");
		}
		return errMsg;
	}

}
