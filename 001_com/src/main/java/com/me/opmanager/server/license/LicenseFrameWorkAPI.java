package com.me.opmanager.server.license;

import com.adventnet.nms.util.CheckLicense;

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

	public boolean isElementBasedLicense() {
		return false;
	}
}
