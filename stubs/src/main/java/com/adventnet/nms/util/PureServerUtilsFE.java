// Stand-in for the host framework's front-end server utilities (com.adventnet.nms.util.PureServerUtilsFE):
// the password check of a login against the password kept for its account (AaaLogin ... AaaPassword).
package com.adventnet.nms.util;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Properties;

public class PureServerUtilsFE
{
    /** True when password is the one kept for userName in domainName ("NULL" or null: the local account). */
    public static boolean isPasswordCorrect(String userName, String domainName, String password, Properties props) throws Exception
    {
        String domain = (domainName == null || domainName.equals("NULL")) ? "-" : domainName;
        String sql = "SELECT p.PASSWORD, p.SALT, p.ALGORITHM FROM AaaLogin l JOIN AaaAccount a ON a.LOGIN_ID=l.LOGIN_ID"
                + " JOIN AaaAccPassword ap ON ap.ACCOUNT_ID=a.ACCOUNT_ID JOIN AaaPassword p ON p.PASSWORD_ID=ap.PASSWORD_ID"
                + " WHERE l.NAME=? AND COALESCE(l.DOMAINNAME,'-')=?";
        try (Connection c = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setString(1, userName);
            ps.setString(2, domain);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    if (rs.getString(1).equals(AuthUtil.getEncryptedPassword(password, rs.getString(2), rs.getString(3)))) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
