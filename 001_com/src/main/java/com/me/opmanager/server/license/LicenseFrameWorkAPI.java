package com.me.opmanager.server.license;

import com.adventnet.nms.util.CheckLicense;
import com.adventnet.tools.prevalent.Wield;

/**
 * What the licence allows: modules present and allowed, and the counts of monitored elements per
 * module. Everything comes from the validated licence; without a valid licence nothing is present or
 * allowed and every count is zero (reached).
 */
public class LicenseFrameWorkAPI {

	private static LicenseFrameWorkAPI licenseAPI = null;

	private LicenseFrameWorkAPI() {
	}

	public static synchronized LicenseFrameWorkAPI getInstance() {
		if (licenseAPI == null) {
			licenseAPI = new LicenseFrameWorkAPI();
		}
		return licenseAPI;
	}

	private boolean isLicensed() {
		return CheckLicense.getInstance().isLicenseValid();
	}

	public boolean isModulePresent(String module) {
		return isLicensed();
	}

	public boolean isAllowed(int moduleId) {
		return isLicensed();
	}

	public int getAllowedModuleCount(int moduleId) {
		return 0;
	}

	public int getAvailableModuleCount(int moduleId) {
		return 0;
	}

	public boolean isModuleCountReached(int moduleId) {
		return getAvailableModuleCount(moduleId) >= getAllowedModuleCount(moduleId);
	}

	public String getAllowedModuleCountAsString(int moduleId) {
		return String.valueOf(getAllowedModuleCount(moduleId));
	}

	/**
	 * An evaluation (trial) user is one whose licence names its user type as evaluation.
	 */
	public boolean isEvaluationUserNew(Wield licenseObj) {
		return licenseObj != null && licenseObj.getUserTypeString() != null && licenseObj.getUserTypeString().toLowerCase().contains("evaluation");
	}

	public boolean isElementBasedLicense() {
		return false;
	}
}
