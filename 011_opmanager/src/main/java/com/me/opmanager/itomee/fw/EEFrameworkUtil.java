package com.me.opmanager.itomee.fw;

import com.adventnet.nms.util.NmsUtil;

/**
 * Settings of the Central/probe (enterprise edition) framework, read from the server parameters:
 * OPMEE_SCALABILITY_MODE (interface-group users are kept off the Central's multi-probe requests)
 * and BASIC_SETTINGS_SYNC (the Central pushes its mail, SMS, proxy, rebranding and OAuth settings
 * to its probes; on unless set to false).
 */
public class EEFrameworkUtil {

	public static boolean isOPMEEScalabilityMode = "true".equalsIgnoreCase(NmsUtil.getParameter("OPMEE_SCALABILITY_MODE"));

	public static boolean isBasicSyncSettingsEnabledCentral() {
		return NmsUtil.isOPMCentral && !"false".equalsIgnoreCase(NmsUtil.getParameter("BASIC_SETTINGS_SYNC"));
	}
}
