/*
 * Reads and writes each user's contact row in the ContactDetails table through DataAccess. The
 * reader maps stored columns to property keys; updateEmailId and modifyLoginDetails both go
 * through saveContactDetails, which inserts the row on the first save and updates it afterwards.
 * The e-mail is read back under "eId" but written from "emailId". Errors are logged and swallowed,
 * so callers get empty properties or no change instead of an exception.
 */
package com.adventnet.me.opmanager.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.Properties;

/**
 * The contact details of the users (ContactDetails, one row a user id): e-mail, land line,
 * mobile, SMS and twitter ids.
 */
public class UserContactInfoUtil {

	private static UserContactInfoUtil contactUtil = null;

	private UserContactInfoUtil() {
	}

	public static synchronized UserContactInfoUtil getInstance() {
		if (contactUtil == null) {
			contactUtil = new UserContactInfoUtil();
		}
		return contactUtil;
	}

	/**
	 * The user's details as eId, landLine, mobileNo, smsId and twitterId (only those stored).
	 */
	public Properties getLoginContactDetails(Long userId) {
		Properties props = new Properties();
		try {
			DataObject dobj = DataAccess.get("ContactDetails", new Criteria(Column.getColumn("ContactDetails", "USERID"), userId, 0));
			if (!dobj.isEmpty()) {
				// If several rows match the user, only the first is read.
				Row row = dobj.getFirstRow("ContactDetails");
				putIfSet(props, "eId", row.get("EMAILID"));
				putIfSet(props, "landLine", row.get("LANDLINE"));
				putIfSet(props, "mobileNo", row.get("MOBILENO"));
				putIfSet(props, "smsId", row.get("SMSID"));
				putIfSet(props, "twitterId", row.get("TWITTERID"));
			}
		} catch (Exception e) {
			OpManagerLogger.printErr(1, "UserContactInfoUtil: cannot read the contact details of user " + userId, e);
		}
		return props;
	}

	private void putIfSet(Properties props, String key, Object value) {
		// A blank column counts as unset, so its key is left out of the result rather than mapped
		// to "".
		if (value != null && !value.toString().isEmpty()) {
			props.setProperty(key, value.toString());
		}
	}

	public void updateEmailId(Long userId, String emailId) {
		Properties props = new Properties();
		props.setProperty("emailId", emailId);
		saveContactDetails(userId, props);
	}

	/**
	 * Stores the details (emailId, landLine, mobileNo, smsId, twitterId) of the login of that name and domain.
	 */
	public void modifyLoginDetails(String userName, String domainName, Properties contactProps) {
		try {
			// The literal domain text "NULL" is passed on as no domain at all.
			Long userId = MickeyLiteUtil.getUserId(userName, "NULL".equals(domainName) ? null : domainName);
			if (userId == null) {
				OpManagerLogger.printLog(1, "UserContactInfoUtil: no user " + userName);
				return;
			}
			saveContactDetails(userId, contactProps);
		} catch (Exception e) {
			OpManagerLogger.printErr(1, "UserContactInfoUtil: cannot store the contact details of " + userName, e);
		}
	}

	private void saveContactDetails(Long userId, Properties props) {
		try {
			DataObject dobj = DataAccess.get("ContactDetails", new Criteria(Column.getColumn("ContactDetails", "USERID"), userId, 0));
			// With no stored row, a new one is built and added; otherwise the first existing row
			// is changed in place.
			boolean isNew = dobj.isEmpty();
			Row row = isNew ? new Row("ContactDetails") : dobj.getFirstRow("ContactDetails");
			row.set("USERID", userId);
			// Only keys present in props overwrite their columns: props holding just emailId
			// changes EMAILID and leaves LANDLINE and the rest as stored; an empty string is still
			// written.
			setIfGiven(row, "EMAILID", props.getProperty("emailId"));
			setIfGiven(row, "LANDLINE", props.getProperty("landLine"));
			setIfGiven(row, "MOBILENO", props.getProperty("mobileNo"));
			setIfGiven(row, "SMSID", props.getProperty("smsId"));
			setIfGiven(row, "TWITTERID", props.getProperty("twitterId"));
			if (isNew) {
				dobj.addRow(row);
				DataAccess.add(dobj);
			} else {
				dobj.updateRow(row);
				DataAccess.update(dobj);
			}
		} catch (Exception e) {
			// A failed save is only logged, so neither caller can tell whether the details were
			// stored.
			OpManagerLogger.printErr(1, "UserContactInfoUtil: cannot store the contact details of user " + userId, e);
		}
	}

	private void setIfGiven(Row row, String column, String value) {
		if (value != null) {
			row.set(column, value);
		}
	}
}
