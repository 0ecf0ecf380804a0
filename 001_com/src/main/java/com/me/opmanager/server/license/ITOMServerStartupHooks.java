/*
 * Before the server starts, sets the startup hold-on flag, runs the pre-start checks and then
 * validates the license; post-start does nothing.
 */
package com.me.opmanager.server.license;

import com.adventnet.nms.util.CheckLicense;
import com.adventnet.start.checks.StartupCheckHandler;
import com.adventnet.start.opm.StartupHandlerUtil;
import com.zoho.mickey.startup.ServerStartupHooks;

public class ITOMServerStartupHooks implements ServerStartupHooks {

	@Override
	public void preStartServer() {
		StartupHandlerUtil.getInstance().setHoldOn(true);
		try {
			StartupCheckHandler.getInstance().doPreCheck();
		} catch (Exception e) {

			// Check failures are only printed, so license validation still runs.
			e.printStackTrace();
		}
		CheckLicense.getInstance().doLicenseValidation();
	}

	@Override
	public void postStartServer() {
	}
}
