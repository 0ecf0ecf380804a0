/*
 * Switches the installation between two license files kept in the root's lib directory: Free.xml
 * through applyLicense, and backup.xml through applyDefaultLicense. applyLicenseToSwitch is the
 * entry point. For product type "OPM" it first copies AdventNetLicense.xml to backup.xml if no
 * backup exists, records the product name in LCPDETAILS once, and then applies the free file; any
 * other type restores the backup. Both apply paths call setUpDirs to fill the shared static path
 * fields, stage the source file in temp_license and validate it. Only on success do they install
 * it and refresh the license state held elsewhere. defaultLCP reads back the recorded product
 * name.
 */
package com.adventnet.me.opmanager.server.util;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.itom.framework.fos.ITOMFosUtil;
import com.adventnet.me.opmanager.tools.confchanges.DBConnection;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.topodb.AnalyzeUser;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.topodb.TopoDB;
import com.adventnet.nms.util.CheckLicense;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureUtils;
import com.adventnet.tools.prevalent.CMDClass;
import com.adventnet.tools.prevalent.LUtil;
import com.adventnet.tools.prevalent.Validation;
import com.adventnet.tools.prevalent.Wield;
import com.me.opmanager.extranet.utils.common.LicenseQueryUtil;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;

public class ApplyFreeLicense {

	/**
	 * Lazily created single instance. Its constructor also fills licenseObj and topoAPI, and the
	 * static apply methods cast topoAPI, so getInstance must have run before them.
	 */
	private static ApplyFreeLicense licChange = null;
	private static Wield licenseObj;
	/**
	 * These paths are set by setUpDirs on each apply. validateLicense and validateDefaultLicense
	 * read them, so they depend on setUpDirs having run first.
	 */
	private static String free_License;
	private static String def_License;
	private static String license_install_dir;
	private static String registered_license_dir;
	private static String freeLicenseFile = "Free.xml";
	private static String licenseFile = "AdventNetLicense.xml";
	private static TopoAPI topoAPI = null;

	public static ApplyFreeLicense getInstance() {
		
		if (licChange == null) {
			licChange = new ApplyFreeLicense();
		}
		return licChange;
	}
	/**
	 * Exceptions from Wield or from the API lookup are printed and swallowed, so the instance can
	 * exist with topoAPI still null.
	 */
	private ApplyFreeLicense() {
		try {

			licenseObj = Wield.getInstance();
			initTopoAPI();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public void applyLicenseToSwitch(String productType, String productName) throws Exception {
		
		Statement stmt = null;
		ResultSet rs = null;
		boolean cpy = false;
		try {

			// The backup of the current license is made only once. Later switches to the free
			// license leave that first backup untouched, so switching back restores it.
			if (productType.equals("OPM")) {
				File reg_licenseFile = new File(PureUtils.rootDir + "lib" + File.separator + "backup.xml");
				if (!reg_licenseFile.exists()) {
					cpy = LicenseQueryUtil.getInstance().copyFile(PureUtils.rootDir + "lib" + File.separator + "AdventNetLicense.xml", reg_licenseFile.getAbsolutePath(), true);
				}
				// Proceeds when the copy succeeded or a backup already existed. Without a backup
				// the free license is never applied.
				if ((!cpy)&& !reg_licenseFile.exists()) {
					OpManagerLogger.printLog(1, "Backup license process failed, Switching cannot be done");
				} else {
					Connection conn = ConnectionPool.getInstance().getConnection();
					stmt = conn.createStatement();
					rs = stmt.executeQuery("Select PRODUCTNAME from LCPDETAILS");
					// LCPDETAILS keeps only the first product name. Later switches find a row and
					// skip the insert, and defaultLCP returns that first name.
					if (!rs.next()) {//Only for first time
						try (PreparedStatement insertStmt = conn.prepareStatement("INSERT INTO LCPDETAILS VALUES (?)")) {
							insertStmt.setString(1, productName);
							insertStmt.executeUpdate();
						}
					}
					applyLicense();
				}
			} else {
				applyDefaultLicense();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		finally{
			if(rs != null)
				rs.close();
			if(stmt != null)
				stmt.close();
		}
	}

	public static void applyLicense() {

		boolean success;
		try {
			setUpDirs();
			// Copies Free.xml into temp_license. Validation below reads the lib file, while
			// installation copies from this staged copy.
			LicenseQueryUtil.getInstance().copyFile(free_License, registered_license_dir + freeLicenseFile, true);

			success = ApplyFreeLicense.validateLicense();
			// Error details are read whether or not validation passed, but they are logged only on
			// failure.
			String errorCode = LUtil.getErrorCode();
			String message = LUtil.getErrorMessage();
			String detailMessage = LUtil.getDetailedErrorMessage();
			if (success) {
				// On success the file is installed into the root directory, and then each holder
				// of license data is refreshed in turn: product type, license flag, license
				// object, topology user analysis and device counts.
				NmsUtil.setProductType();
				Validation.getInstance().copyLicenseFile(license_install_dir, registered_license_dir + freeLicenseFile);

				CheckLicense.getInstance().setLicenseUpdate(true);
				LicenseUtil.getInstance();
				LicenseUtil.updateLicenseObject();
				ITOMFosUtil itomFosUtil = ITOMFosUtil.getInstance();
				// With FOS enabled, the free license is handled with the disableFosModule property
				// set to true.
				if (itomFosUtil.isMickeyFosEnabled()) {
					Properties props = new Properties();
					props.setProperty("disableFosModule", "true");
					itomFosUtil.doFOSLicenseHandling(props, true);
				}

				AnalyzeUser au = ((TopoDB) (topoAPI)).au;
				au.updateLicense();

				LicenseQueryUtil.updateDeviceAndIntfCount();

				// Only this free path pushes the license file to the probes; applyDefaultLicense
				// has no such step.
				LicenseQueryUtil.getInstance().sendLicenseFileToAllProbe(freeLicenseFile);
				OpManagerLogger.printLog(3, "Free License Applied Successfully...");
			} else {
				OpManagerLogger.printLog(3, "License Validation Failed");
				OpManagerLogger.printLog(3, "errorCode:\t" + errorCode);
				OpManagerLogger.printLog(3, "errorMessage:\t" + message);
				OpManagerLogger.printLog(3, "detailMessage:\t" + detailMessage);
			}
		} catch (Exception e) {
			OpManagerLogger.printErr(3, "Error occured while applying Free License:", e);
		}
	}

	public static void applyDefaultLicense() {

		boolean success;
		try {
			setUpDirs();
			// Stages backup.xml under the name AdventNetLicense.xml, so the install below restores
			// the original file name.
			LicenseQueryUtil.getInstance().copyFile(def_License, registered_license_dir + licenseFile, true);
			success = ApplyFreeLicense.validateDefaultLicense();
			String errorCode = LUtil.getErrorCode();
			String message = LUtil.getErrorMessage();
			String detailMessage = LUtil.getDetailedErrorMessage();
			if (success) {
				NmsUtil.setProductType();
				Validation.getInstance().copyLicenseFile(license_install_dir, registered_license_dir + licenseFile);
				CheckLicense.getInstance().setLicenseUpdate(true);
				LicenseUtil.getInstance();
				LicenseUtil.updateLicenseObject();
				AnalyzeUser au = ((TopoDB) (topoAPI)).au;
				au.updateLicense();
				LicenseQueryUtil.updateDeviceAndIntfCount();
			} else {
				OpManagerLogger.printLog(3, "License Validation Failed");
				OpManagerLogger.printLog(3, "errorCode:\t" + errorCode);
				OpManagerLogger.printLog(3, "errorMessage:\t" + message);
				OpManagerLogger.printLog(3, "detailMessage:\t" + detailMessage);
			}
		} catch (Exception e) {
            e.printStackTrace();
			OpManagerLogger.printErr(3, "Error occured while applying Free License:", e);
		}
	}
	public static boolean validateLicense() {

		try {
			CMDClass cmd = new CMDClass();
			Wield w = Wield.getInstance();
			// Sets the ISMP flag and the JVM-wide IsWeb property before validating; both stay set
			// after return.
			LUtil.setISMP(true);
			System.setProperty("IsWeb", "true");
			// Takes the first user listed in the license file. An empty list throws, which is
			// reported as a failed validation.
			String user = (String) cmd.getUserList(free_License).elementAt(0);
			// Validates through Wield with the last two flags false and true, whereas
			// validateDefaultLicense uses Validation with false and false.
			return w.doValidation(license_install_dir, user, free_License, false, true);
		} catch (Exception e) {
			OpManagerLogger.printErr(3, "License Validation Failed:", e);
			return false;
		}
	}

	public static boolean validateDefaultLicense() {
		try {
			CMDClass cmd = new CMDClass();
			Validation valid = Validation.getInstance();
			Wield.getInstance();

			LUtil.setISMP(true);
			System.setProperty("IsWeb", "true");
			String user = (String) cmd.getUserList(def_License).elementAt(0);
			boolean validationResult = valid.doValidation(license_install_dir, user, def_License, false, false);
			return validationResult;
		} catch (Exception e) {
            e.printStackTrace();
			OpManagerLogger.printErr(3, "License Validation Failed:", e);
			return false;
		}
	}
	private static void setUpDirs() {

		File tempDir = new File("temp_license");
		if (!tempDir.isDirectory()) {
			tempDir.mkdir();
		}
		// Both source files sit in rootDir/lib. Staged copies go to rootDir/temp_license/ and the
		// install target is rootDir itself, and both end with a separator so that file names can
		// be appended.
		free_License = PureUtils.rootDir + File.separator + "lib" + File.separator + freeLicenseFile;
		def_License = PureUtils.rootDir + File.separator + "lib" + File.separator + "backup.xml";
		registered_license_dir = PureUtils.rootDir + File.separator + "temp_license" + File.separator;
		license_install_dir = PureUtils.rootDir + File.separator;
	}
	/**
	 * Looks the topology API up only once; the apply methods cast this object to TopoDB.
	 */
	public void initTopoAPI() {
		if (topoAPI == null) {
			topoAPI = (TopoAPI) NmsUtil.getAPI("TopoAPI");
		}
	}

	/**
	 * Returns the first PRODUCTNAME in LCPDETAILS, or an empty string when the table is empty or
	 * the read fails. Unlike applyLicenseToSwitch, it takes its connection from DBConnection and
	 * closes it.
	 */
	public String defaultLCP() throws Exception {
		Statement stmt = null;
		ResultSet rs = null;
		Connection conn = null;
		String ProdName="";
		try {
			conn = DBConnection.getInstance().getDatabaseConnection();
			if (conn == null)
			{
				throw new Exception("DBConnection in ApplyFreeLicense is null");
			}
			stmt = conn.createStatement();
			rs = stmt.executeQuery("Select PRODUCTNAME from LCPDETAILS");
			if(rs.next())
			{
			 ProdName = rs.getString(1);
			}		
		} catch(Exception e){
			e.printStackTrace();
		} finally {
			if (rs != null){
				rs.close();
			}
			if (stmt != null){
				stmt.close();
			}
			if ( conn != null )
			{
				conn.close();
			}	
		}
		return ProdName;
	}
}
