// Stand-in for the host framework's authorization admin API (com.adventnet.security.authorization.AuthorizationAdmin,
// host API "NmsAuthAdminAPI"): the users a group (a business view) is assigned to, kept in USERTOBUSINESSVIEWMAPPINGS
// against BusinessViewDetails (GROUPNAME) and AaaLogin.
package com.adventnet.security.authorization;

import com.adventnet.management.transaction.ConnectionPool;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Properties;
import java.util.Vector;

public class AuthorizationAdmin
{
    /** The users of the group: USERID and USERNAME of each. */
    public Vector getUsers(String groupName) throws Exception
    {
        Vector users = new Vector();
        Connection con = ConnectionPool.getInstance().getConnection();
        try (PreparedStatement ps = con.prepareStatement("SELECT DISTINCT l.USER_ID, l.NAME FROM AaaLogin l JOIN USERTOBUSINESSVIEWMAPPINGS u ON u.LOGIN_ID = l.LOGIN_ID JOIN BusinessViewDetails b ON b.ID = u.BV_ID WHERE b.GROUPNAME = ?")) {
            ps.setString(1, groupName);
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                Properties user = new Properties();
                user.setProperty("USERID", String.valueOf(rs.getLong(1)));
                user.setProperty("USERNAME", rs.getString(2));
                users.add(user);
            }
        }
        return users;
    }

    public void removeUserFromGroup(long userId, String groupName) throws Exception
    {
        Connection con = ConnectionPool.getInstance().getConnection();
        try (PreparedStatement ps = con.prepareStatement("DELETE FROM USERTOBUSINESSVIEWMAPPINGS WHERE LOGIN_ID IN (SELECT LOGIN_ID FROM AaaLogin WHERE USER_ID = ?) AND BV_ID IN (SELECT ID FROM BusinessViewDetails WHERE GROUPNAME = ?)")) {
            ps.setLong(1, userId);
            ps.setString(2, groupName);
            ps.executeUpdate();
        }
    }

    /** Assigns the user (domain "NULL": no domain) to each group of the Vector that is not assigned yet. */
    public void assignUserToGroup(String userName, String domainName, Vector groupNames) throws Exception
    {
        boolean noDomain = domainName == null || domainName.equals("NULL");
        Connection con = ConnectionPool.getInstance().getConnection();
        String sql = "INSERT INTO USERTOBUSINESSVIEWMAPPINGS (LOGIN_ID, BV_ID) SELECT l.LOGIN_ID, b.ID FROM AaaLogin l, BusinessViewDetails b WHERE l.NAME = ? AND "
                + (noDomain ? "(l.DOMAINNAME IS NULL OR l.DOMAINNAME = '-')" : "l.DOMAINNAME = ?") + " AND b.GROUPNAME = ? ON CONFLICT DO NOTHING";
        try (PreparedStatement ps = con.prepareStatement(sql)) {
            for (Object group : groupNames) {
                int i = 1;
                ps.setString(i++, userName);
                if (!noDomain) {
                    ps.setString(i++, domainName);
                }
                ps.setString(i, (String) group);
                ps.executeUpdate();
            }
        }
    }
}
