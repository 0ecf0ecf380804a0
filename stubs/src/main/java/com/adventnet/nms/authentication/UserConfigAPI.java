// Stand-in for the host framework's user configuration API (com.adventnet.nms.authentication.UserConfigAPI,
// host API "UserConfigAPI"): user look-ups over the AaaLogin table.
package com.adventnet.nms.authentication;

import com.adventnet.management.transaction.ConnectionPool;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Properties;

public class UserConfigAPI
{
    /** USERNAME and DOMAINNAME ("NULL" when the user has no domain) of the user. */
    public Properties getUserDetailsForUserId(String userId) throws Exception
    {
        Properties p = new Properties();
        Connection con = ConnectionPool.getInstance().getConnection();
        try (PreparedStatement ps = con.prepareStatement("SELECT NAME, DOMAINNAME FROM AaaLogin WHERE USER_ID = ?")) {
            ps.setLong(1, Long.parseLong(userId));
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                p.setProperty("USERNAME", rs.getString(1));
                String domain = rs.getString(2);
                p.setProperty("DOMAINNAME", domain == null || domain.equals("-") ? "NULL" : domain);
            }
        }
        return p;
    }

    /** Whether the login name exists in the domain ("NULL": no domain); user types are not kept apart here. */
    public boolean isUserNamePresent(String userType, String userName, String domainName) throws Exception
    {
        return getUserIdForUserName(userName, domainName) != -1;
    }

    /** The user id of the login name in the domain ("NULL": no domain), or -1. */
    public long getUserIdForUserName(String userName, String domainName) throws Exception
    {
        Connection con = ConnectionPool.getInstance().getConnection();
        boolean noDomain = domainName == null || domainName.equals("NULL");
        String sql = "SELECT USER_ID FROM AaaLogin WHERE NAME = ?" + (noDomain ? " AND (DOMAINNAME IS NULL OR DOMAINNAME = '-')" : " AND DOMAINNAME = ?");
        try (PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setString(1, userName);
            if (!noDomain) {
                ps.setString(2, domainName);
            }
            ResultSet rs = ps.executeQuery();
            return rs.next() ? rs.getLong(1) : -1;
        }
    }
}
