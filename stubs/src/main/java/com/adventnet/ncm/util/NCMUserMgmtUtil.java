// Stand-in for the configuration manager's user management (a sibling product, not installed here): no login
// is an administrator of its server.
package com.adventnet.ncm.util;

public class NCMUserMgmtUtil
{
    private static final NCMUserMgmtUtil INSTANCE = new NCMUserMgmtUtil();

    public static NCMUserMgmtUtil getInstance() { return INSTANCE; }

    public boolean isAdminServer(Long loginId) { return false; }

    /** The login name of the server's login (AaaLogin); null when there is none. */
    public String getLoginName(Long loginId)
    {
        try (java.sql.Connection c = com.adventnet.db.api.RelationalAPI.getInstance().getConnection();
             java.sql.PreparedStatement ps = c.prepareStatement("SELECT NAME FROM AaaLogin WHERE LOGIN_ID=?")) {
            ps.setLong(1, loginId == null ? -1L : loginId);
            try (java.sql.ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        } catch (Exception e) {
            return null;
        }
    }

    /** The add-on manages no devices (resources) here: none is the user's. */
    public boolean isResourceAvailableForUser(Long userId, Long resourceId) { return false; }

    public java.util.LinkedHashMap getAvailableResourcesInfoForUser(Long userId) { return new java.util.LinkedHashMap(); }

    /** The add-on's own roles: no login has them here. */
    public boolean isOperator(Long userId) { return false; }

    public boolean isPowerUser(Long userId) { return false; }
}
