/*
 * Checks a login against stored password hashes: initialize must run first to set the name,
 * password, service and request, then authenticate reads the request's domainName and compares a
 * hash of the given password with the stored one.
 */
package com.adventnet.authentication.lm;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.persistence.DataObject;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpServletRequest;

/**
 * The login rule of the server's own accounts: the password given is checked against the one kept for the
 * account of the login name (in the domain of the request, else the local one) and the service.
 */
public class ADAuthenticator {
	protected HttpServletRequest request;
	protected String loginName;
	protected String password;
	protected String serviceName;
	protected DataObject accountDO;
	protected boolean updateBadLogin = true;

	public void initialize(String loginName, String password, String serviceName, HttpServletRequest request) {
		this.loginName = loginName;
		this.password = password;
		this.serviceName = serviceName;
		this.request = request;
	}

	public boolean authenticate() throws LoginException {
		String domain = request.getParameter("domainName");
		// A login with no domain counts as '-'; a row in the given domain sorts before a local
		// one, so for "corp" a "corp" row wins over a '-' row.
		String sql = "SELECT p.PASSWORD, p.SALT, p.ALGORITHM FROM AaaLogin l JOIN AaaAccount a ON a.LOGIN_ID=l.LOGIN_ID"
				+ " JOIN AaaService s ON s.SERVICE_ID=a.SERVICE_ID JOIN AaaAccPassword ap ON ap.ACCOUNT_ID=a.ACCOUNT_ID"
				+ " JOIN AaaPassword p ON p.PASSWORD_ID=ap.PASSWORD_ID WHERE l.NAME=? AND s.NAME=? AND COALESCE(l.DOMAINNAME,'-') IN (?,'-')"
				+ " ORDER BY CASE WHEN COALESCE(l.DOMAINNAME,'-')='-' THEN 1 ELSE 0 END";
		try (Connection c = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
			ps.setString(1, loginName);
			ps.setString(2, serviceName);
			// With no domainName parameter, only local logins match.
			ps.setString(3, domain == null ? "-" : domain);
			try (ResultSet rs = ps.executeQuery()) {
				if (!rs.next()) {
					return false;
				}
				// The given password is hashed with the stored salt and algorithm; having no row
				// gives false.
				return rs.getString(1).equals(AuthUtil.getEncryptedPassword(password, rs.getString(2), rs.getString(3)));
			}
		} catch (Exception e) {
			// Database and hashing failures surface as LoginException, keeping the cause.
			LoginException le = new LoginException(e.getMessage());
			le.initCause(e);
			throw le;
		}
	}
}
