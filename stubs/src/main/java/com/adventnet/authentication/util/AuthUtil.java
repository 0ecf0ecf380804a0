// Stand-in for the host authentication framework's AuthUtil: the credential of the current thread.
package com.adventnet.authentication.util;

import com.adventnet.authentication.Credential;

public class AuthUtil
{
    private static final ThreadLocal<Credential> CREDENTIAL = new ThreadLocal<Credential>();

    public static Credential getUserCredential() { return CREDENTIAL.get(); }

    private static final AuthHandler AUTH_HANDLER = new AuthHandler();

    public static AuthHandler getAuthHandler() { return AUTH_HANDLER; }

    public static void setUserCredential(Credential credential) { CREDENTIAL.set(credential); }

    public static void flushCredentials() { CREDENTIAL.remove(); }

    /** The id of the role (AaaRole) of that name; null when there is none. */
    public static Long getRoleId(String roleName) throws Exception
    {
        return idOf("SELECT ROLE_ID FROM AaaRole WHERE NAME=?", roleName);
    }

    /** The user id of the login name in the domain ("-" or null: none); null when there is none. */
    public static Long getUserId(String loginName, String domainName) throws Exception
    {
        try (java.sql.Connection c = com.adventnet.db.api.RelationalAPI.getInstance().getConnection();
             java.sql.PreparedStatement ps = c.prepareStatement("SELECT USER_ID FROM AaaLogin WHERE NAME=? AND COALESCE(DOMAINNAME,'-')=?")) {
            ps.setString(1, loginName);
            ps.setString(2, domainName == null ? "-" : domainName);
            try (java.sql.ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getLong(1) : null;
            }
        }
    }

    /** The user id of the local login name (no domain); null when there is none. */
    public static Long getUserId(String loginName) throws Exception
    {
        return getUserId(loginName, null);
    }

    /** Whether the user may sign in: its status (AaaUserStatus) is ACTIVE, or none is kept. */
    public static boolean isUserActive(Long userId) throws Exception
    {
        try (java.sql.Connection c = com.adventnet.db.api.RelationalAPI.getInstance().getConnection();
             java.sql.PreparedStatement ps = c.prepareStatement("SELECT STATUS FROM AaaUserStatus WHERE USER_ID=?")) {
            ps.setLong(1, userId);
            try (java.sql.ResultSet rs = ps.executeQuery()) {
                return !rs.next() || "ACTIVE".equals(rs.getString(1));
            }
        }
    }

    /** The id of the service (AaaService) of that name; null when there is none. */
    public static Long getServiceId(String serviceName) throws Exception
    {
        return idOf("SELECT SERVICE_ID FROM AaaService WHERE NAME=?", serviceName);
    }

    private static Long idOf(String sql, String name) throws Exception
    {
        try (java.sql.Connection c = com.adventnet.db.api.RelationalAPI.getInstance().getConnection();
             java.sql.PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setString(1, name);
            try (java.sql.ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getLong(1) : null;
            }
        }
    }

    // The password of the login's account for the service, kept salted and hashed (AaaPassword, its status, AaaAccPassword).
    public static void changePassword(String loginName, String serviceName, String password) throws Exception
    {
        try (java.sql.Connection c = com.adventnet.db.api.RelationalAPI.getInstance().getConnection()) {
            java.sql.PreparedStatement ps = c.prepareStatement("SELECT a.ACCOUNT_ID FROM AaaLogin l JOIN AaaAccount a ON a.LOGIN_ID=l.LOGIN_ID"
                    + " JOIN AaaService s ON s.SERVICE_ID=a.SERVICE_ID WHERE l.NAME=? AND s.NAME=?");
            ps.setString(1, loginName);
            ps.setString(2, serviceName);
            java.sql.ResultSet rs = ps.executeQuery();
            if (!rs.next()) {
                throw new Exception("No account of " + loginName + " for the service " + serviceName);
            }
            long accountId = rs.getLong(1);
            byte[] salt = new byte[16];
            new java.security.SecureRandom().nextBytes(salt);
            String saltText = java.util.Base64.getEncoder().encodeToString(salt);
            ps = c.prepareStatement("INSERT INTO AaaPassword (PASSWORD, SALT, ALGORITHM, CREATEDTIME) VALUES (?, ?, 'SHA-512', ?) RETURNING PASSWORD_ID");
            ps.setString(1, hashPassword(password, saltText));
            ps.setString(2, saltText);
            ps.setLong(3, System.currentTimeMillis());
            rs = ps.executeQuery();
            rs.next();
            long passwordId = rs.getLong(1);
            ps = c.prepareStatement("INSERT INTO AaaPasswordStatus (PASSWORD_ID, STATUS, UPDATEDTIME) VALUES (?, 'ACTIVE', ?)");
            ps.setLong(1, passwordId);
            ps.setLong(2, System.currentTimeMillis());
            ps.executeUpdate();
            ps = c.prepareStatement("DELETE FROM AaaAccPassword WHERE ACCOUNT_ID=?");
            ps.setLong(1, accountId);
            ps.executeUpdate();
            ps = c.prepareStatement("INSERT INTO AaaAccPassword (ACCOUNT_ID, PASSWORD_ID) VALUES (?, ?)");
            ps.setLong(1, accountId);
            ps.setLong(2, passwordId);
            ps.executeUpdate();
        }
    }

    // Creates the account the data object holds (AaaUser, AaaLogin, AaaAccount, its roles and password, and their
    // status rows); the password is kept salted and hashed, as changePassword keeps it.
    public static void createUserAccount(com.adventnet.persistence.DataObject userDO) throws Exception
    {
        java.util.Iterator rows = userDO.getRows("AaaPassword");
        while (rows.hasNext()) {
            com.adventnet.persistence.Row row = (com.adventnet.persistence.Row) rows.next();
            byte[] salt = new byte[16];
            new java.security.SecureRandom().nextBytes(salt);
            String saltText = java.util.Base64.getEncoder().encodeToString(salt);
            row.set("PASSWORD", hashPassword((String) row.get("PASSWORD"), saltText));
            row.set("SALT", saltText);
            row.set("ALGORITHM", "SHA-512");
        }
        // Each new user, account and password gets its status (ACTIVE), each account its owner profile.
        String[][] kept = {{"AaaUser", "USER_ID", "AaaUserStatus"}, {"AaaAccount", "ACCOUNT_ID", "AaaAccountStatus"}, {"AaaPassword", "PASSWORD_ID", "AaaPasswordStatus"}, {"AaaAccount", "ACCOUNT_ID", "AaaAccOwnerProfile"}};
        for (String[] k : kept) {
            for (java.util.Iterator it = userDO.getRows(k[0]); it.hasNext();) {
                Object id = ((com.adventnet.persistence.Row) it.next()).get(k[1]);
                if (userDO.getRow(k[2], new com.adventnet.ds.query.Criteria(new com.adventnet.ds.query.Column(k[2], k[1]), id, com.adventnet.ds.query.QueryConstants.EQUAL)) == null) {
                    com.adventnet.persistence.Row status = new com.adventnet.persistence.Row(k[2]);
                    status.set(k[1], id);
                    if (k[2].endsWith("Status")) {
                        status.set("STATUS", "ACTIVE");
                        status.set("UPDATEDTIME", System.currentTimeMillis());
                    }
                    userDO.addRow(status);
                }
            }
        }
        com.adventnet.persistence.DataAccess.add(userDO);
    }

    // Two-factor login of a user (AaaUserTwoFactorDetails): whether it is on, and its handler (TWOFACTORAUTHIMPL).
    public static boolean isTwofactorLoginEnabled(long userId) throws Exception
    {
        return twoFactorImplName(userId) != null;
    }

    public static com.adventnet.authentication.twofactor.TwoFactorAuth getTwoFactorImpl(long userId) throws Exception
    {
        String impl = twoFactorImplName(userId);
        return impl == null ? null : (com.adventnet.authentication.twofactor.TwoFactorAuth) Class.forName(impl).getDeclaredConstructor().newInstance();
    }

    private static String twoFactorImplName(long userId) throws Exception
    {
        try (java.sql.Connection c = com.adventnet.db.api.RelationalAPI.getInstance().getConnection();
             java.sql.PreparedStatement ps = c.prepareStatement("SELECT TWOFACTORAUTHIMPL FROM AaaUserTwoFactorDetails WHERE USER_ID=? AND ENABLED=TRUE")) {
            ps.setLong(1, userId);
            try (java.sql.ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        }
    }

    // The text hashed with the salt by the algorithm (SHA-512 when none is given), as passwords are kept.
    public static String getEncryptedPassword(String text, String salt, String algorithm) throws Exception
    {
        java.security.MessageDigest md = java.security.MessageDigest.getInstance(algorithm == null ? "SHA-512" : algorithm);
        md.update(String.valueOf(salt).getBytes("UTF-8"));
        return java.util.Base64.getEncoder().encodeToString(md.digest(text.getBytes("UTF-8")));
    }

    public static String hashPassword(String password, String salt) throws Exception
    {
        java.security.MessageDigest md = java.security.MessageDigest.getInstance("SHA-512");
        md.update(salt.getBytes("UTF-8"));
        return java.util.Base64.getEncoder().encodeToString(md.digest(password.getBytes("UTF-8")));
    }
}
