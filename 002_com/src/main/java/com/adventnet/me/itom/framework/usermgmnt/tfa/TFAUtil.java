package com.adventnet.me.itom.framework.usermgmnt.tfa;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.me.opmanager.server.api.APIDBUtil;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.audit.AuditUtil;
import com.adventnet.me.opmanager.server.util.APIThreadLocal;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.server.util.UserContactInfoUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.Writer;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.calvodex.server.pns.PNSProvider;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpSession;
import javax.websocket.Session;

/**
 * Utility class for Two Factor Authentication.
 */
public class TFAUtil {
	
	public static final String TOTP_APP_NOT_CONFIGURED = "totpAppNotConfigured";
	
	public static final String COOKIE_PREFIX = "ITOM-TFA-";
	/**
	 * Two factor authentication type - TOTP Authenticator App.
	 */
	public static final String TOTP = "TOTP_AUTHENTICATOR";
	
	/**
	 * Two factor authentication type - Email OTP.
	 */
	public static final String EMAIL = "EMAIL";
	
	/**
	 * QR Dimension.
	 */
	public static final int QR_DIMENSION = 115;
	
	/**
	 * QR image in convertedBase64 format.
	 */
	public static final String CONFIG_QR = "CONFIG_QR";
	
	/**
	 * TOTP Secret.
	 */
	public static final String TOTP_SECRET="totp_secret";

	/**
	 * The label that has to be displayed in the Authenticator for this OpManager instance.
	 */
	public static final String TOTP_LABEL = "TOTP_LABEL";
	
	/**
	 * Whether two factor authentication is enabled or not.
	 */
	private static Boolean isTFAEnabled = null;
	
	private static ScheduledExecutorService tokenCleanupScheduler = null;
	
	/**
	 * Enables and configures two factor authentication.
	 * @param tfaType - The type of two factor authentication
	 * @param cookieValidity - The validity time of cookie in days
	 * @return Whether the operation is successful
	 */
	public static boolean configureTFA(String tfaType, int cookieValidity) {
		try {
			if (EMAIL.equals(tfaType) && !NmsUtil.hasPrimaryMailServerSettings()) {
				return false;
			}
			// Only the first TFAConfig row is read, both here and in getTFAConfig, so the table is
			// treated as holding at most one row.
			DataObject dobj = DataAccess.get("TFAConfig", (Criteria) null);
			if (!dobj.isEmpty()) {
				Row config = dobj.getFirstRow("TFAConfig");
				// Reconfiguring with the same type only updates the cookie validity, for every
				// row, and returns early without touching per-user rows, secrets or the audit log.
				if (tfaType.equals(config.get("TFA_TYPE"))) {
					UpdateQuery upd = new UpdateQueryImpl("TFAConfig");
					upd.setUpdateColumn("COOKIE_VALIDITY", cookieValidity);
					upd.setCriteria(null);
					DataAccess.update(upd);
					return true;
				}
				else {
					// Switching type wipes all config, per-user and token rows before the new ones
					// are written; without this, setupTFA would add a second
					// AaaUserTwoFactorDetails row per user.
					clearTFACache();
					disableTFA();
					// Flag all users connected via websocket for re-login - Begins
					for(Object session:PNSProvider.getAllSessions().values()) {
						Session webSocketSession = (Session)session;
						HttpSession httpSession = (HttpSession) webSocketSession.getUserProperties().get("httpSession");
						// This assumes every websocket session carries an "httpSession" property;
						// a session without one throws here, and the catch makes the whole call
						// return false after TFA has already been disabled.
						httpSession.setAttribute("TFA_RELOGIN_REQUIRED", true);
					}				
					// Flag all users connected via websocket for re-login - Ends
				}
			}
			dobj = DataAccess.constructDataObject();
			Row config = new Row("TFAConfig");
			config.set("TFA_TYPE", tfaType);
			config.set("COOKIE_VALIDITY", cookieValidity);
			dobj.addRow(config);
			// setupTFA runs before the TFAConfig row is stored and its result is ignored, so an
			// unknown type still gets a config row and counts as enabled.
			setupTFA(tfaType);
			DataAccess.add(dobj);
			// The cached flag is set directly because isTFAEnabled() only reads the table while
			// the cache is null.
			isTFAEnabled = true;
			twoFactorTokenCleanUp();
			AuditUtil.getInstance().doAudit((long)Long.parseLong(OpManagerServerUtil.auditOperations.get("webclient.audit.tfa.enable").toString()), NmsUtil.GetString("webclient.usermgmt.tfa.configure.success"), 3, null);
		}
		catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		 //Me track update
	      APIDBUtil.getInstance().updateMETrackFeatureDetails("UM_TFA");
		return true;
		
	}
	
	/**
	 * @param uri
	 * @return Generates QR Code for given URI(otpauth)
	 */
	private static String getQR(String uri) {
		try {
			Writer writer = new QRCodeWriter();
			Map<EncodeHintType, Object> options = new HashMap<>(1);    
			// Margin 0 drops the quiet zone, so the QR fills all QR_DIMENSION (115) pixels on each
			// side.
			options.put(EncodeHintType.MARGIN, 0);
			BitMatrix matrix = writer.encode(uri, BarcodeFormat.QR_CODE, QR_DIMENSION, QR_DIMENSION, options);
			BufferedImage bufferedImage = MatrixToImageWriter.toBufferedImage(matrix);
			return getImageBase64(bufferedImage);
		} 
		catch (Exception ex) {
			OpManagerLogger.printLog(1, "Exception in generating QRBarCode" + ex);
			return null;
		}
	}
	 
	/**
	 * QR Image is converted into string representation before being sent to the request.
	 * The generated QR Image is a BufferedImage. 
	 * This method helps in converting the same to a string that can be directly embedded into the JSPS
	 * @param image BufferedImage received from qr code generation method
	 * @return Base64String representation of QR Image to be displayed on the JSP
	 */
	public static String getImageBase64(BufferedImage image) {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			ImageIO.write(image, "png", baos);
			String encodedImage = new String(Base64.getEncoder().encodeToString(baos.toByteArray()));
			if(encodedImage == null)
			{
				return null;
			}
			return "data:image/png;base64," + encodedImage;
		}
		catch(Exception e) {
			OpManagerLogger.printLog(1, "Exception in converting image to Base64" + e);
			return null;
		}
		
	}
	
	/**
	 * Sets up two factor authentication for each user.
	 * @param tfaType - Two factor authentication type
	 * @return Whether the operation is successful
	 */
	private static boolean setupTFA(String tfaType) {
		String tfaHandlerClass = getTFAClass(tfaType);
		if (tfaHandlerClass == null) {
			return false;
		}
		try {
			DataObject dObj = DataAccess.get("AaaUser", (Criteria)null);
			Iterator<Row> users = (Iterator<Row>) dObj.getRows("AaaUser");
			DataObject tfaConfigDO = DataAccess.constructDataObject();
			while (users.hasNext()) {
				Row userRow = users.next();
				Long userId = (Long) userRow.get("USER_ID");
				Row userConfigRow = new Row("AaaUserTwoFactorDetails");
				userConfigRow.set("USER_ID", userId);
				userConfigRow.set("TWOFACTORAUTHIMPL", tfaHandlerClass);
				userConfigRow.set("ENABLED", true);
				// Users get an empty TWOFACTORPASSWORD; for TOTP the secrets are made separately
				// afterwards.
				userConfigRow.set("TWOFACTORPASSWORD", "");
				tfaConfigDO.addRow(userConfigRow);
				
			}
			PersistenceDBUtil.getPersistence().add(tfaConfigDO);
			
			if (TOTP.equals(tfaType)) {
				// Generate TOTP secrets for all users
				TOTPTwoFactorAuth.generateUserTOTPConfig();
			}
			
			return true;
		}
		catch (DataAccessException e) {
			e.printStackTrace();
			return false;
		}
		
	}
	
	/**
	 * Gets the two factor authentication class for the given type.
	 * @param tfaType - Two factor authentication type
	 * @return Two factor authentication Implementation class
	 */
	private static String getTFAClass(String tfaType) {
		String tfaHandlerClass;
		switch (tfaType) {
			case TOTP:
				tfaHandlerClass = TOTPTwoFactorAuth.class.getCanonicalName();
				break;
			case EMAIL:
				tfaHandlerClass = MailTwoFactorAuth.class.getCanonicalName();
				break;
			default:
				return null;
		}
		return tfaHandlerClass;
	}
	
	/**
	 * Disables two factor authentication.
	 */
	public static void disableTFA() {
		// Every delete uses a null criteria, so each one clears its whole table for all users.
		DeleteQuery deleteTFA = new DeleteQueryImpl("TFAConfig");
		deleteTFA.setCriteria(null);
		
		DeleteQuery deleteTOTP = new DeleteQueryImpl("TOTPDetails");
		deleteTOTP.setCriteria(null);
		
		DeleteQuery deleteTFAtokens = new DeleteQueryImpl("TFATokenDetails");
		deleteTFAtokens.setCriteria(null);
		
		DeleteQuery deleteMickeyTFA = new DeleteQueryImpl("AaaUserTwoFactorDetails");
		deleteMickeyTFA.setCriteria(null);
		
		// All four deletes share one try, so if an earlier one fails the later ones are skipped;
		// the cache is cleared in any case.
		try {
            PersistenceDBUtil.getPersistence().delete(deleteTFA);
            PersistenceDBUtil.getPersistence().delete(deleteTOTP);
            PersistenceDBUtil.getPersistence().delete(deleteMickeyTFA);
            PersistenceDBUtil.getPersistence().delete(deleteTFAtokens);
            
		}
		catch (DataAccessException e) {
			e.printStackTrace();
		}
		clearTFACache();
	}
	
	/**
	 * Clear the cached data related to two factor authentication.
	 */
	private static void clearTFACache() {
		// This reload runs after the deletes in disableTFA, so the TOTP cache is refilled from the
		// emptied tables.
		TOTPTwoFactorAuth.loadTOTPInfo();
		MailTwoFactorAuth.clearMailOTPCache();
		TFAAccountLockManager.clearLocks();
	}
	
	/**
	 * Gets two factor authentication config details.
	 * @return Configuration details as a HashMap
	 */
	public static Map<String, Object> getTFAConfig() {
		Map<String, Object> configMap = new HashMap<>();
		try {
			DataObject dobj = DataAccess.get("TFAConfig", (Criteria)null);
			if (!dobj.isEmpty()) {
				Row config = dobj.getFirstRow("TFAConfig");
				configMap.put("tfaType", config.get("TFA_TYPE"));
				configMap.put("cookieValidity", config.get("COOKIE_VALIDITY"));
				configMap.put("enabled", Boolean.TRUE);
			}
			else {
				configMap.put("enabled", Boolean.FALSE);
			}
			// This flag describes the user of the current API thread, not the configuration.
			configMap.put("isEmailIdConfigured", isEmailIdConfigured());
		}
		catch (DataAccessException e) {
			e.printStackTrace();
		}

		return configMap;
	}
	
	/**
	 * Handles setup of two factor authentication for a new user.
	 * @param userId - User ID of the new user
	 */
	public static void handleNewUser(Long userId) {
		Map<String, Object> details = TFAUtil.getTFAConfig();
		// Unboxing is safe here because getTFAConfig sets "enabled" on both branches; if its
		// lookup throws, the key is missing and this cast fails with a NullPointerException.
		if ((boolean) details.get("enabled")) {
			try {
				DataObject tfaConfigDO = DataAccess.constructDataObject();
				String tfaHandlerClass = getTFAClass((String) details.get("tfaType"));
				Row userConfigRow = new Row("AaaUserTwoFactorDetails");
				userConfigRow.set("USER_ID", userId);
				userConfigRow.set("TWOFACTORAUTHIMPL", tfaHandlerClass);
				userConfigRow.set("ENABLED", true);
				userConfigRow.set("TWOFACTORPASSWORD", "");
				tfaConfigDO.addRow(userConfigRow);
				PersistenceDBUtil.getPersistence().add(tfaConfigDO);
				
				// Does nothing unless the configured type is TOTP.
				regenerateTOTPSecret(userId);
			}
			catch (DataAccessException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * 
	 * @return randomPassword Generates random password and returns it.
	 * 
	 */
	public static String generateRandomPassword() {
        SecureRandom gen = new SecureRandom();
        // Range is 100000 to 999999 inclusive, so the code always has exactly six digits and never
        // a leading zero.
        Integer in = 100000+gen.nextInt(900000);
        return in.toString();
	}

	/**
	 * delete the artifacts which has created more than n days
	 * configured cookie validity
	 */
    public static void twoFactorTokenCleanUp() throws Exception{
        try {
             Calendar calendar = Calendar.getInstance();
             // getOrDefault guards only a missing key: with no TFAConfig row the cutoff is today,
             // so every token created before now is removed. A stored null validity would fail the
             // int cast and land in the catch below.
             calendar.add(Calendar.DATE,-(int)getTFAConfig().getOrDefault("cookieValidity",0));
             // Operator 6 is taken as "less than" here, so only tokens older than now minus the
             // cookie validity in days are matched; with validity 30, a token from 31 days ago
             // goes and one from 29 days ago stays.
             Criteria criteria=new Criteria(Column.getColumn("TFATokenDetails","CREATED_TIME"),calendar.getTimeInMillis(),6);
             DataAccess.delete(criteria);
             OpManagerLogger.printLog(3,"Two factor token cleanup completed successfully ");
        } catch(Exception ex) {
        	OpManagerLogger.printLog(1, "Exception in cleaning two factor token details "+ex);
        }
    }

    /**
     * @param userId
     * regenerate TOTP secret for the given userId
     */
    public static void regenerateTOTPSecret(Long userId) {
        if (TOTP.equals(getTFAConfig().get("tfaType"))) {
        	// The user's old TFA tokens are deleted once the new secret exists, so tokens issued
        	// under the old secret are not reused.
        	TOTPTwoFactorAuth.generateUserTOTPConfig(userId.longValue());
        	try {
	        	DeleteQuery deleteTFATokens = new DeleteQueryImpl("TFATokenDetails");
	        	deleteTFATokens.setCriteria(new Criteria(Column.getColumn("TFATokenDetails", "USER_ID"), userId, 0));
	        	PersistenceDBUtil.getPersistence().delete(deleteTFATokens);
        	}
        	catch (DataAccessException e) {
        		e.printStackTrace();
        	}
        }
    }
    
    public static List<String> getUsersWithoutEmail() {
    	List<String> users = new ArrayList<>();
    	Table userTable = Table.getTable("AaaUser");
    	
    	SelectQuery usersQuery = new SelectQueryImpl(userTable);
    	// Join type 1 keeps users that have no ContactDetails row, and the loop below reports them
    	// as missing an email.
    	usersQuery.addJoin(new Join("AaaUser", "ContactDetails", new String[] {"USER_ID"}, new String[] {"USERID"}, 1));
    	// Operator 1 excludes users named "csreporter" and users whose DESCRIPTION is
    	// "NOC_USERDetails" from the result.
    	usersQuery.setCriteria(new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"), "csreporter", 1).and(Column.getColumn("AaaUser", "DESCRIPTION"), "NOC_USERDetails", 1));
    	usersQuery.addSelectColumn(Column.getColumn(null, "*"));
        try {
    		DataObject dObj = DataAccess.get(usersQuery);
			Iterator<Row> userRows = (Iterator<Row>) dObj.getRows("AaaUser");
	    	while (userRows.hasNext()) {
	    		Row userRow = userRows.next();
	    		
	    		Row contactRow = dObj.getRow("ContactDetails", new Criteria(Column.getColumn("ContactDetails", "USERID"), userRow.get("USER_ID"), 0));
	    		if (contactRow == null) {
	    			users.add((String) userRow.get("FIRST_NAME"));
	    			continue;
	    		}
	    		String email = (String)contactRow.get("EMAILID");
    			// A user is listed if the contact row is missing or the email is null or empty.
    			if (email == null || "".equals(email)) {
    				users.add((String) userRow.get("FIRST_NAME"));
    			}
	    		
	    	}
		} 
    	catch (DataAccessException e) {
			e.printStackTrace();
		}
    	return users;
    }
    
    public static void startTFATokenCleanupScheduler() {
    	// Repeat calls are ignored. After shutdown the field is still non-null, so the scheduler
    	// cannot be started again.
    	if (tokenCleanupScheduler != null) {
    		return;
    	}
    	Runnable task = new Runnable() {
			
			@Override
			public void run() {
				try {
					TFAUtil.twoFactorTokenCleanUp();
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		tokenCleanupScheduler = Executors.newSingleThreadScheduledExecutor();
		// The first run happens immediately, then the task repeats every 86400 seconds.
		tokenCleanupScheduler.scheduleAtFixedRate(task, 0, TimeUnit.DAYS.toSeconds(1), TimeUnit.SECONDS);
    }
    
	/** Shuts down TFA Token Cleanup Scheduler. */
	public static void shutdownTFATokenCleanupScheduler() {
		if (tokenCleanupScheduler != null) {
			tokenCleanupScheduler.shutdown();
		}
	}
    
    public static boolean isEmailIdConfigured() {
    	try {
        	// Outside an API request thread there is no user to look up, so the answer is false.
        	if(APIThreadLocal.get() == null) {
        		return false;
        	}
			Long userId  = APIUtil.getInstance().getUserId();
			Properties contactInfo = UserContactInfoUtil.getInstance().getLoginContactDetails(userId);
			String email = contactInfo.getProperty("eId");
			if (email == null) {
				return false;
			}
		}
    	catch (Exception e) {
			e.printStackTrace();
			return false;
		}
    	return true;
    }
    public static boolean isTFAEnabled() {
    	try {
    		
	    	// The flag is loaded from the table once and then kept; disableTFA does not reset it.
	    	if (isTFAEnabled == null) {
	    		isTFAEnabled = (boolean) TFAUtil.getTFAConfig().getOrDefault("enabled", false);
	    	}
	    	return isTFAEnabled;
    	}
    	catch (Exception e) {
			e.printStackTrace();
			return false;
		}
    } 
    
    public static String getUserEmailId(Long userId) {
    	Properties contactInfo = UserContactInfoUtil.getInstance().getLoginContactDetails(userId);
		return (String) contactInfo.getProperty("eId");
    }
	
}
